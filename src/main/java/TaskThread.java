/**
 * Runs one numbered GameCanvas task on its own thread. The constructor puts the owner in state 12
 * for tasks 6 and 7 and state 5 otherwise, and registers itself as GameCanvas.currentTask. run
 * calls owner.runTask, sets progress to 100, pauses 500 ms, and for task 8 waits until three
 * seconds after startTime. It then clears currentTask and, if pendingIndex is not -1, passes it to
 * HG.finishPending.
 */
public final class TaskThread extends Thread
{
    public GameCanvas owner;
    public int pendingIndex;
    public int taskId;
    public int progress;

    public TaskThread(GameCanvas owner, int taskId, int pendingIndex)
    {
        this.pendingIndex = -1;
        this.taskId = -1;
        this.progress = 0;
        if ((taskId == 7) || (taskId == 6)) {
            owner.setState(12);
            GameCanvas.currentTask = this;
        }
        else {
            owner.setState(5);
            GameCanvas.currentTask = this;
        }

        this.owner = owner;
        this.taskId = taskId;
        this.pendingIndex = pendingIndex;
    }

    public final void run()
    {
        synchronized (this) {
            owner.runTask(taskId);

            progress = 100;

            try {
                Thread.sleep(500L);
            }
            catch (Exception exception) {
            }
            // task 8 stays active for at least 3 seconds after the start time
            if (System.currentTimeMillis() <= 3000L + GameCanvas.startTime && taskId == 8) {
                try {
                    sleep(GameCanvas.startTime + 3000L - System.currentTimeMillis());
                }
                catch (Exception exception) {
                }
            }
            GameCanvas.currentTask = null;
            if (pendingIndex != -1) {
                HG.finishPending(pendingIndex);
            }
        }
    }
}
