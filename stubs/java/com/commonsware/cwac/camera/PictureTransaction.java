// Stand-in for com.commonsware.cwac.camera.PictureTransaction (CWAC Camera, not served): one
// picture being taken, handed to the host's picture-size and save calls.
package com.commonsware.cwac.camera;

public class PictureTransaction {

    PictureTransaction() {
    }
}
