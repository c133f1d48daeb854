// Stand-in for the Primis video player SDK's tech.primis.player.PrimisPlayer: a plain ad stand-in that fills nothing.
package tech.primis.player;

import android.content.Context;

import java.util.ArrayList;

public class PrimisPlayer {
    public PrimisPlayer(Context context) {
    }

    public void setConfig(ArrayList<param> config) {
    }

    public void add() {
    }

    public void remove() {
    }

    public static class param {
        public param(String key, Object value) {
        }
    }
}
