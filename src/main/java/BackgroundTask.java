public final class BackgroundTask implements Runnable {

    public BackgroundTask() {

    }

    // -1 while running, 1 when all steps finished, 0 otherwise
    public static volatile int status = -1;

    public static volatile int progress = 0;

    private static int pendingState = 0;

    public static void setPendingState(final int state) {
        pendingState = state;
    }

    /**
     * These fields are static, so a second start overwrites the inputs of the first. Starts and
     * runs hold the class lock, so they take turns and the counters stay consistent. status is set
     * to -1 before the thread starts, so an immediate poll sees it running.
     */
    public final void start2(String keyName, String valueName, int progress, int total) {
        synchronized (BackgroundTask.class) {
            BackgroundTask.keyName = keyName;
            BackgroundTask.valueName = valueName;
            BackgroundTask.total = total;
            BackgroundTask.progress = progress;
            status = -1;
            Thread backlevel = new Thread(this);
            backlevel.start();
        }
    }

    public static int getStatus() {
        return status;
    }

    public static int getProgress() {
        return progress;
    }

    private static boolean matches(String key, String val) {
        return true;
    }

    public static String keyName = null;

    public static String valueName = null;

    public static int total = 0;

    public final void run() {
        synchronized (BackgroundTask.class) {
            status = -1;
            // matches always returns true, so progress counts up to total. If progress starts above
            // total, the loop is skipped and status ends at 0.
            while (progress < total) {
                String value = BackgroundTask.valueName;
                if (matches(keyName, value)) {
                    progress++;
                    continue;
                }
                break;
            }
            status = (progress == total) ? 1 : 0;
        }
    }
}
