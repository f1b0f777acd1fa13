/*
 * Renders a textured mesh with OpenGL ES 2.0 on the GLSurfaceView's render thread.
 * onSurfaceCreated sets the clear colour and depth test, loads the car mesh from the assets if
 * none was given, and then notifies the listener. onSurfaceChanged sets the viewport and a 45°
 * perspective for the surface's aspect ratio. onDrawFrame builds the view and model matrices from
 * the current angles and camera distance and passes their product with the projection to the mesh.
 * The angle and zoom fields are written from the UI thread and read here. The static helpers
 * compile a shader, upload a texture and turn a pending GL error into an exception.
 */
package com.ixronex.racing.wec.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the car mesh turned by angleX (about the vertical axis) and angleY (about the horizontal
 * axis), seen from a camera zoom units away.
 */
public class MyGLRenderer implements GLSurfaceView.Renderer {

    /**
     * Called on the GL render thread each time the surface is created, after the mesh exists.
     */
    public interface OnMeshLoadListener {
        public void onMeshLoad();
    }

    private static final String TAG = "MyGLRenderer";
    private static final String MESH_ASSET = "car.obj";

    /**
     * Null until onSurfaceCreated loads it when none was passed in. onDrawFrame relies on it being
     * set.
     */
    private Mesh mMesh;
    private final int mTextureRes;
    private OnMeshLoadListener mOnMeshLoadListener;

    /**
     * Column-major 4×4 matrices, as android.opengl.Matrix uses them, reused each frame instead of
     * being allocated.
     */
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];
    private final float[] mModelMatrix = new float[16];
    private final float[] mViewProjectionMatrix = new float[16];
    private final float[] mMVPMatrix = new float[16];

    // Set from the UI thread, read on the GL thread
    private volatile float mAngleX = 0.0f;
    private volatile float mAngleY = 15.0f;
    /**
     * The camera's distance from the model at the origin. Values beyond the far plane of 100 leave
     * the model out of view.
     */
    private volatile float mZoom = 3.5f;

    /**
     * @param mesh the mesh to draw, or null to load the car mesh from the assets once the surface
     *             exists
     * @param textureRes the drawable the mesh is textured with
     */
    public MyGLRenderer(Mesh mesh, int textureRes) {
        mMesh = mesh;
        mTextureRes = textureRes;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        // Creating the mesh here rather than in the constructor puts it on the GL thread once a
        // context exists.
        if (mMesh == null) {
            mMesh = new Mesh(MESH_ASSET, mTextureRes);
        }
        if (mOnMeshLoadListener != null) {
            mOnMeshLoadListener.onMeshLoad();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // The aspect ratio is width over height, so a 1080 × 1920 surface gives 0.5625. Depth is
        // visible from 0.1 to 100. A height of 0 would make the ratio infinite.
        Matrix.perspectiveM(mProjectionMatrix, 0, 45.0f, (float) width / height, 0.1f, 100.0f);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // The camera sits at (0, 0, mZoom), looks at the origin and has +y up, so a larger zoom
        // moves it away and the model looks smaller.
        Matrix.setLookAtM(mViewMatrix, 0, 0, 0, mZoom, 0, 0, 0, 0, 1.0f, 0);
        Matrix.setIdentityM(mModelMatrix, 0);
        // The rotations post-multiply, so a vertex is first turned about y by angleX and then
        // tilted about x by angleY. The tilt therefore stays fixed relative to the screen.
        Matrix.rotateM(mModelMatrix, 0, mAngleY, 1.0f, 0, 0);
        Matrix.rotateM(mModelMatrix, 0, mAngleX, 0, 1.0f, 0);

        // The product is projection × view × model, so vertices are transformed by the model, then
        // the view, then the projection.
        Matrix.multiplyMM(mViewProjectionMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mViewProjectionMatrix, 0, mModelMatrix, 0);

        mMesh.draw(mMVPMatrix);
    }

    public void setOnMeshLoadListener(OnMeshLoadListener listener) {
        mOnMeshLoadListener = listener;
    }

    public float getAngleX() {
        return mAngleX;
    }

    public void setAngleX(float angleX) {
        mAngleX = angleX;
    }

    public float getAngleY() {
        return mAngleY;
    }

    public void setAngleY(float angleY) {
        mAngleY = angleY;
    }

    public float getZoom() {
        return mZoom;
    }

    public void setZoom(float zoom) {
        mZoom = zoom;
    }

    /**
     * Needs a current GL context on the calling thread. It returns the handle from glCreateShader,
     * which is 0 if creation failed.
     */
    public static int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Uploads the drawable, unscaled, as a linearly filtered 2D texture and returns its name.
     */
    public static int loadTexture(Context context, int resId) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off inScaled keeps the bitmap at the image's own pixel size instead of scaling
        // it to the screen density.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);

        // The filters and the upload both act on the texture bound to GL_TEXTURE_2D, so it is
        // bound first. It stays bound afterwards.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // texImage2D copies the pixels into GL, so the bitmap can be recycled right after.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();

        return textures[0];
    }

    public static void checkGlError(String glOperation) {
        int error = GLES20.glGetError();
        // Reports one error flag per call, so other pending errors stay queued for later checks.
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, glOperation + ": glError " + error);
            throw new RuntimeException(glOperation + ": glError " + error);
        }
    }
}
