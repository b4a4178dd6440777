// Stand-in for hotchemi.android.rate.OnClickButtonListener (android-rate; the served versions lack
// setShowNeutralButton): told which button of the rate dialog was pressed.
package hotchemi.android.rate;

public interface OnClickButtonListener {

    /** which is DialogInterface.BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE. */
    void onClickButton(int which);
}
