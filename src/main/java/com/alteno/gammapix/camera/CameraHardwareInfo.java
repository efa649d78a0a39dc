/*
 * Bundles one camera's id, facing, mounting orientation and supported preview sizes, each set once
 * at construction. Of these, only the facing is read back, through isFrontFacing.
 */
package com.alteno.gammapix.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * What the hardware tells of one camera.
 */
public class CameraHardwareInfo {

    private final int mId;
    private final boolean mFrontFacing;
    private final int mOrientation;
    private final List<Camera.Size> mPreviewSizes;

    public CameraHardwareInfo(int id, boolean frontFacing, int orientation, List<Camera.Size> previewSizes) {
        mId = id;
        mFrontFacing = frontFacing;
        mOrientation = orientation;
        // The caller's list is stored as the same reference, not copied.
        mPreviewSizes = previewSizes;
    }

    public boolean isFrontFacing() {
        return mFrontFacing;
    }
}
