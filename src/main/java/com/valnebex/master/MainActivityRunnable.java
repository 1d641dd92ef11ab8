package com.valnebex.master;

// Runs the MainActivity task selected by type.
public final class MainActivityRunnable implements Runnable {
    /**
     * Codes 0 to 10 each map to one task; any other value runs the default task.
     */
    public final int type;
    public final MainActivity activity;

    /**
     * No validation of the type, so a mistyped code still runs the default task rather than
     * failing.
     */
    public MainActivityRunnable(MainActivity mainActivity, int i) {
        this.type = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // The order of cases is not significant; each code is matched exactly and returns at once.
        switch (this.type) {
            case 0:
                MainActivity.lambda$startPingForAllServers$21(this.activity);
                return;
            case 1:
                MainActivity.lambda$checkPingViaTcpProbe$23(this.activity);
                return;
            case 2:
                MainActivity.lambda$startPublicIpAccuracyCheck$7(this.activity);
                return;
            case 3:
                MainActivity.lambda$startPublicIpAccuracyCheck$8(this.activity);
                return;
            case 4:
                MainActivity.lambda$startPublicIpAccuracyCheck$9(this.activity);
                return;
            case 5:
                MainActivity.lambda$startPublicIpAccuracyCheck$10(this.activity);
                return;
            case 6:
                MainActivity.lambda$onResume$5(this.activity);
                return;
            case 7:
                MainActivity.lambda$onResume$6(this.activity);
                return;
            case 8:
                MainActivity.lambda$checkPingViaTcpProbe$25(this.activity);
                return;
            case 9:
                MainActivity.lambda$onRestoreInstanceState$4(this.activity);
                return;
            case 10:
                MainActivity.lambda$onRestoreInstanceState$5(this.activity);
                return;
            // Every type outside 0 to 10 runs this task, so adding a new code needs its own case
            // above.
            default:
                MainActivity.lambda$startPingForAllServers$17(this.activity);
                return;
        }
    }
}
