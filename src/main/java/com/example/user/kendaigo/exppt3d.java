/*
 * Holds a 3D hit position and the display size, and projects that position through
 * GLRenderer.DisplayPoint3 to screen coordinates and to a screen scale at that spot; ianimation is
 * a public counter this class never changes.
 */
package com.example.user.kendaigo;

import com.example.user.objloader.Vector3;

public class exppt3d {
    private Vector3 hitPoint;
    private int dispH;
    private int dispW;

    public int ianimation = 0;

    public exppt3d(Vector3 v, int dispH, int dispW) {
        this.hitPoint = v;
        this.dispH = dispH;
        this.dispW = dispW;
    }

    public int[] dispcoord() {
        return GLRenderer.DisplayPoint3(hitPoint, dispH, dispW);
    }

    public float pixel_per_meter() {
        // Projects points 0.5 above and below the hit point, so the pixel distance between them is
        // the on-screen length of one world unit at that depth.
        int[] uppoint = GLRenderer.DisplayPoint3(new Vector3(hitPoint.x, hitPoint.y + 0.5f, hitPoint.z), dispH, dispW);
        int[] lowpoint = GLRenderer.DisplayPoint3(new Vector3(hitPoint.x, hitPoint.y - 0.5f, hitPoint.z), dispH, dispW);
        return (float) Math.sqrt((uppoint[0]-lowpoint[0]) * (uppoint[0]-lowpoint[0]) + (uppoint[1]-lowpoint[1]) * (uppoint[1]-lowpoint[1]));
    }
}
