package com.ixronex.racing.wec.gl;

import android.opengl.GLES20;
import android.util.Log;

import com.ixronex.racing.wec.BambooApp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A textured, lit mesh loaded from an OBJ asset for use as a drawn object in OpenGL ES 2.0.
 */
public class Mesh {
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer normalBuffer;
    private final FloatBuffer texCoordBuffer;

    private final int mProgram;
    private int mMVPMatrixHandle;
    private int mPositionHandle;
    private int mNormalHandle;
    private int mTexCoordHandle;
    private int mTextureId;
    private int mTextureHandle;

    private int mColorHandle;

    private int vertexCount;
    static final int COORDS_PER_VERTEX = 3;

    private final String vertexShaderCode =
            "" +
                    "uniform mat4 uMVPMatrix;\n" +
                    "varying float diffuse;\n" +
                    "varying vec2 texCoord;\n" +
                    "attribute vec4 vPosition;\n" +
                    "attribute vec4 vNormal;\n" +
                    "attribute vec2 vTexCoord;\n" +
                    "void main() {\n" +
                    "  texCoord = vTexCoord;\n" +
                    "  texCoord.y = 1.0 - texCoord.y;\n" +
                    "  diffuse = dot(vec4(0, 1, 0, 1), vNormal) * 0.5;\n" +
                    "  gl_Position = uMVPMatrix * vPosition;\n" +
                    "}\n";


    private final String fragmentShaderCode =
            "" +
                    "precision mediump float;\n" +
                    "varying float diffuse;\n" +
                    "varying vec2 texCoord;\n" +
                    "uniform vec4 vColor;\n" +
                    "uniform sampler2D uTexture;\n" +
                    "void main() {\n" +
                    "  vec4 textureColor = texture2D(uTexture, texCoord);\n" +
                    "  float d = clamp(diffuse, 0.4, 1.0);\n" +
                    "  gl_FragColor = (vColor * 0.001 + textureColor) * d;\n" +
                    "}\n";

    /**
     * Sets up the drawing object data for use in an OpenGL ES context.
     */
    public Mesh(String filename, int textureResId) {
        // Construct this only on a thread with a current GL ES 2.0 context: besides parsing the
        // asset, the constructor compiles and links a program.
        OBJMesh mesh = null;
        try {
            mesh = OBJMesh.importFile(BambooApp.getInstance().getResources().getAssets().open(filename));
            mTextureId = MyGLRenderer.loadTexture(BambooApp.getInstance().getApplicationContext(),
                    textureResId);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                mesh.positions.length * 4);
        // GL reads the vertex data in the platform's byte order, so each direct buffer must use
        // native order or the floats reach the GPU scrambled.
        bb.order(ByteOrder.nativeOrder());

        ByteBuffer nb = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                mesh.normals.length * 4);
        nb.order(ByteOrder.nativeOrder());

        ByteBuffer tb = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                mesh.texCoords.length * 4);
        tb.order(ByteOrder.nativeOrder());

        // allocate memory for vertex, normal and texture data. These are *not* interleaved.
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(mesh.positions);
        // put() leaves the position at the end, and glVertexAttribPointer reads from the current
        // position, so it must be rewound to 0.
        vertexBuffer.position(0);

        normalBuffer = nb.asFloatBuffer();
        normalBuffer.put(mesh.normals);
        normalBuffer.position(0);

        texCoordBuffer = tb.asFloatBuffer();
        texCoordBuffer.put(mesh.texCoords);
        texCoordBuffer.position(0);

        // OBJMesh writes exactly three positions, three normals and two texture coordinates per
        // vertex. For example, 12 triangles give 36 vertices, 108 position floats and 72 texture
        // floats, so one count serves all three buffers.
        vertexCount = mesh.positions.length / COORDS_PER_VERTEX;

        int vertexShader = MyGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        int fragmentShader = MyGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        // create empty OpenGL ES Program
        mProgram = GLES20.glCreateProgram();

        // add the vertex shader to program
        GLES20.glAttachShader(mProgram, vertexShader);

        // add the fragment shader to program
        GLES20.glAttachShader(mProgram, fragmentShader);

        // creates OpenGL ES program executables
        GLES20.glLinkProgram(mProgram);

        MyGLRenderer.checkGlError("glLinkProgram");

        // A non-empty link log is only written to the log. Construction carries on either way.
        String log = GLES20.glGetProgramInfoLog(mProgram);
        if (log.length() > 0) {
            Log.e("ShaderProgram", log);
        }
    }

    float color[] = {0.63671875f, 0.76953125f, 0.22265625f, 0};
    /**
     * 3 floats × 4 bytes = 12 bytes, the gap between consecutive positions in the packed buffer.
     */
    private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per float

    public void draw(float[] mvpMatrix) {
        // Add program to OpenGL ES environment
        GLES20.glUseProgram(mProgram);

        // get handle to vertex shader's vPosition, vNormal and vTextCoord members
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        // Attributes given fewer than four components get w = 1 in GL. So vNormal.w is 1, and the
        // shader's diffuse term becomes (n.y + 1) × 0.5.
        mNormalHandle = GLES20.glGetAttribLocation(mProgram, "vNormal");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "vTexCoord");

        // Enable a handle to the vertex coordinates and prepare the vertex coordinate data
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(
                mPositionHandle,
                COORDS_PER_VERTEX,
                GLES20.GL_FLOAT,
                false,
                vertexStride,
                vertexBuffer);

        // Enable and prepare the normal data
        GLES20.glEnableVertexAttribArray(mNormalHandle);
        // The buffers are not interleaved, so each stride is one element: 3 × 4 = 12 bytes for
        // normals and 2 × 4 = 8 bytes for texture coordinates.
        GLES20.glVertexAttribPointer(mNormalHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, normalBuffer);

        // Enable and prepare the texture coordinates
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);

        // get handle to fragment shader's vColor member
        mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");

        // Set color for drawing the mesh
        GLES20.glUniform4fv(mColorHandle, 1, color, 0);

        // get handle to shape's transformation matrix
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        MyGLRenderer.checkGlError("glGetUniformLocation");

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
        MyGLRenderer.checkGlError("glUniformMatrix4fv");

        // Set the active texture unit to texture unit 0.
        mTextureHandle = GLES20.glGetUniformLocation(mProgram, "uTexture");
        // The unit chosen here must match the 0 passed to glUniform1i below, or the sampler reads
        // another unit's texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);

        // Tell the texture uniform sampler to use this texture in the shader by binding to
        // texture unit 0.
        GLES20.glUniform1i(mTextureHandle, 0);

        // Draw the triangles
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        // Non-indexed drawing: every three consecutive vertices form one triangle, in the order
        // OBJMesh emitted them.
        MyGLRenderer.checkGlError("glDrawArrays");

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        // Enabled attribute arrays persist in GL state after this call, so they are turned off for
        // whatever draws next.
        GLES20.glDisableVertexAttribArray(mNormalHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordHandle);
        MyGLRenderer.checkGlError("glDisableVertexAttribArray");
    }
}
