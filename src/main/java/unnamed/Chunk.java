/*
 * Plain holder pairing a length with an array of Marker parts.
 */
package unnamed;

class Chunk {
    short length;
    Marker parts[];
}
