// Stand-in for the Primis video player SDK's tech.primis.player.PrimisScrollJSInterface: a plain ad stand-in.
package tech.primis.player;

public class PrimisScrollJSInterface {
}
