package unnamed;

import java.util.Hashtable;

/**
 * One scenery or car model, read from the key=value file "/<name>.mdl": dims, and either sprite
 * (image name) and mirror, or verts, colors and prims (records of primitiveStride ints).
 */
public final class Model {
    public static int primitiveStride = 6;
    /**
     * Parsed files are kept per name, so later models of one name reread nothing until clearCache.
     */
    private static Hashtable cache = new Hashtable();
    private static int[] primitive = new int[6];
    public boolean hidden;
    /**
     * Sprite models keep this empty array, so vertex loops over them do nothing.
     */
    public short[] vertices = new short[0];
    public int[] dimensions;
    public boolean spriteModel;
    public SpriteSheet[] spriteSets;
    public boolean mirrorable;
    public int[] colors;
    private int[] primitives;

    public static void clearCache() {
        cache = new Hashtable();
    }

    public Model(String name) {
        Config file = (Config) cache.get(name);
        if (file == null) {
            file = new Config("/" + name + ".mdl");
            cache.put(name, file);
        }
        dimensions = file.getIntArray("dims");
        String image = file.getString("sprite");
        if (image != null) {
            spriteModel = true;
            mirrorable = file.getInt("mirror") != 0;
            SpriteSheet sheet = SpriteSheet.get(image);
            // Frames are split once per sheet and then shared by every model using that sheet.
            if (sheet.frames == null) {
                sheet.frames = SpriteSheet.splitFrames(sheet.pixels, sheet.width, sheet.height);
            }
            // A single sheet; mirroring is left to the mirror flag.
            spriteSets = new SpriteSheet[] {sheet};
        } else {
            int[] v = file.getIntArray("verts");
            vertices = new short[v.length];
            for (int i = 0; i < v.length; i++) {
                vertices[i] = (short) v[i];
            }
            colors = file.getIntArray("colors");
            primitives = file.getIntArray("prims");
        }
    }

    /**
     * The primitive record starting at pos ({type, vertex indices.., colour index}, padded to
     * primitiveStride), or null past the end. The array is shared by every call.
     */
    public final int[] primitiveAt(int pos) {
        if (primitives == null || pos >= primitives.length) {
            return null;
        }
        // Copies a full primitiveStride ints, so pos is expected to sit on a record boundary.
        System.arraycopy(primitives, pos, primitive, 0, primitiveStride);
        // Callers must read this array before the next call overwrites it.
        return primitive;
    }
}
