/*
 * Integer step type ids, an ORDER sequence of them, and a factory that turns an id into the
 * matching step bound to a CloudAutoMachine.
 */
package com.calnefen.rydrawing.cloud.sync;

public interface CloudStepTypes {
    int TYPE_DEFAULT = 0;
    int TYPE_LOCAL = 1;
    int TYPE_REMOTE = 2;
    int TYPE_NOTES = 3;
    int TYPE_COLORS = 4;

    /**
     * Colors come first, and TYPE_DEFAULT appears twice: once before the local step and once after
     * the notes step.
     */
    int[] ORDER = new int[]{
            TYPE_COLORS,
            TYPE_DEFAULT,
            TYPE_LOCAL,
            TYPE_REMOTE,
            TYPE_NOTES,
            TYPE_DEFAULT
    };

    class Factory {
        /**
         * Returns null for any type id outside the five constants.
         */
        public static CloudTask create(int type, CloudAutoMachine machine) {
            CloudTask cloudTask = null;
            switch (type) {
                case TYPE_COLORS: {
                    cloudTask = new ColorSyncStep(machine);
                    break;
                }
                case TYPE_LOCAL: {
                    cloudTask = new CheckCapacityStep(machine);
                    break;
                }
                case TYPE_NOTES: {
                    cloudTask = new NotesSyncStep(machine);
                    break;
                }
                case TYPE_REMOTE: {
                    cloudTask = new ServerSyncStep(machine);
                    break;
                }
                case TYPE_DEFAULT: {
                    cloudTask = new UpdateDefaultCategoryTask(machine);
                    break;
                }
            }
            return cloudTask;
        }
    }
}
