package unnamed;

/**
 * An object of a scene layer. Its image arrives with message 11, subtype 5, matched by id.
 */
public class MapObject {
   public short id;
   public PipImage image;
}
