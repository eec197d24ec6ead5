package com.qualera.tully.FirebaseDataModels;

import java.io.Serializable;

/**
 * Audio effects applied to a track when it is played or mixed.
 */
public class AudioEffects {

    /**
     * One effect of a track. type is 0 for the equalizer (volume), 1 for echo, 2 for reverb
     * (Utils.Constants.TYPE_*); progress is its level. A track's effect can carry its echo and
     * reverb effects.
     */
    public static class AEffect implements Serializable {
        /**
         * Final, so an effect keeps its kind for life; a different kind needs a new AEffect.
         */
        private final int type;
        private boolean active;
        private int progress;
        /**
         * Both stay null until set.
         */
        private AEffect echo;
        private AEffect reverb;

        /**
         * A new effect starts inactive at progress 0, with no echo or reverb.
         */
        public AEffect(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public AEffect getEcho() {
            return echo;
        }

        public void setEcho(AEffect echo) {
            this.echo = echo;
        }

        public AEffect getReverb() {
            return reverb;
        }

        public void setReverb(AEffect reverb) {
            this.reverb = reverb;
        }
    }
}
