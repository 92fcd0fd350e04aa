package pelteno;

/**
 * 
 * Empty filler class
 * 
 */
class EmptyMarker {
}
