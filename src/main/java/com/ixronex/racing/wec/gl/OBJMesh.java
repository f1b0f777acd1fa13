/*
 * Parses an OBJ text stream into flat, non-indexed float arrays that Mesh copies into its vertex,
 * normal and texture-coordinate buffers. importFile collects v, vn and vt records into lists and
 * turns each face corner into a Vertex that points at those records. It then unrolls the Vertex
 * list into positions (3 floats), normals (3) and texCoords (2) in one shared order. Each corner
 * is written out in full, so shared corners repeat and Mesh draws them with glDrawArrays and no
 * index buffer.
 */
package com.ixronex.racing.wec.gl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class OBJMesh {

    /**
     * Helper class to encapsulate the link between the position, normal and
     * texture coordinates in a face.
     */
    private static class Vertex {
        public final Vector3f position;
        public final Vector2f texCoord;
        public final Vector3f normal;

        private Vertex(Vector3f position, Vector2f texCoord, Vector3f normal) {
            this.position = position;
            this.texCoord = texCoord;
            this.normal = normal;
        }
    }

    private static class Vector3f {
        public final float x;
        public final float y;
        public final float z;

        public Vector3f(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public String toString() {
            return "Vector3f{" + x + ", " + y + ", " + z + "}";
        }
    }

    private static class Vector2f {
        public final float x;
        public final float y;

        public Vector2f(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "Vector2f{" + x + ", " + y + "}";
        }
    }

    public float[] positions;
    public float[] normals;
    public float[] texCoords;

    public static OBJMesh importFile(final InputStream objIS) {
        final List<Vector3f> positions = new ArrayList<>(1024);
        final List<Vector2f> texCoords = new ArrayList<>(1024);
        final List<Vector3f> normals = new ArrayList<>(1024);
        final List<Vertex> vertices = new ArrayList<>(1024);

        BufferedReader objBR = null;
        try {
            objBR = new BufferedReader(new InputStreamReader(objIS));
            String line;
            while ((line = objBR.readLine()) != null) {
                // A blank line gives one empty token and an indented line an empty first token, so
                // neither matches a record type and both are skipped, as are comments and other
                // record types.
                String[] parts = line.split("\\s+");

                final String type = parts[0];

                if (type.equals("v")) {
                    float x = Float.parseFloat(parts[1]);
                    float y = Float.parseFloat(parts[2]);
                    float z = Float.parseFloat(parts[3]);

                    positions.add(new Vector3f(x, y, z));
                } else if (type.equals("vn")) {
                    float x = Float.parseFloat(parts[1]);
                    float y = Float.parseFloat(parts[2]);
                    float z = Float.parseFloat(parts[3]);

                    normals.add(new Vector3f(x, y, z));
                } else if (type.equals("vt")) {
                    float x = Float.parseFloat(parts[1]);
                    float y = Float.parseFloat(parts[2]);

                    texCoords.add(new Vector2f(x, y));
                } else if (type.equals("f")) {
                    // We only support triangles.
                    if (parts.length != 4) {
                        throw new RuntimeException("Only triangles supported for now...");
                    }

                    // There should be 3 parts.
                    for (int i = 1; i < parts.length; i++) {
                        // Each corner must have the form position/texCoord/normal; a form such as
                        // "1//3" gives an empty middle token, and parseInt throws.
                        final String[] vertParts = parts[i].split("/");
                        // OBJ indices count from 1, so "3/5/2" picks positions[2], texCoords[4]
                        // and normals[1]; those records must come before the face, because the
                        // lookup happens as the line is read.
                        int position = Integer.parseInt(vertParts[0]) - 1;
                        int texCoord = Integer.parseInt(vertParts[1]) - 1;
                        int normal = Integer.parseInt(vertParts[2]) - 1;

                        vertices.add(new Vertex(positions.get(position), texCoords.get(texCoord), normals.get(normal)));
                    }
                }
            }
        } catch (IOException ex) {
            // An IOException ends reading early, and the mesh is still built from the corners
            // parsed up to that point.
            ex.printStackTrace();
        } finally {
            if (objBR != null) {
                try {
                    objBR.close();
                } catch (IOException ex) {
                    // Swallow.
                }
            }
        }

        final OBJMesh mesh = new OBJMesh();
        mesh.positions = new float[vertices.size() * 3];
        mesh.normals = new float[vertices.size() * 3];
        // Sizes follow from the corner count, e.g. two triangles give 6 vertices and arrays of 18,
        // 18 and 12 floats.
        mesh.texCoords = new float[vertices.size() * 2];

        int posPtr = 0, normalPtr = 0, texPtr = 0;
        // All three arrays are filled in the same corner order, so entry i in each describes the
        // same vertex.
        for (final Vertex vertex : vertices) {
            mesh.positions[posPtr++] = vertex.position.x;
            mesh.positions[posPtr++] = vertex.position.y;
            mesh.positions[posPtr++] = vertex.position.z;

            mesh.normals[normalPtr++] = vertex.normal.x;
            mesh.normals[normalPtr++] = vertex.normal.y;
            mesh.normals[normalPtr++] = vertex.normal.z;

            mesh.texCoords[texPtr++] = vertex.texCoord.x;
            mesh.texCoords[texPtr++] = vertex.texCoord.y;
        }

        return mesh;
    }
}
