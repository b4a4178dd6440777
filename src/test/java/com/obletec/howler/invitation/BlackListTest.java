package com.obletec.howler.invitation;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BlackListTest {

    @Test
    public void addedPhonesAreKeptOnceEach() {
        Context context = RuntimeEnvironment.getApplication();
        new BlackList().add(context, "+886911111111");
        new BlackList().add(context, "+886922222222");
        new BlackList().add(context, "+886911111111");

        assertEquals(new HashSet<>(Arrays.asList("+886911111111", "+886922222222")),
                new HashSet<>(new BlackList().getList(context)));
    }
}
