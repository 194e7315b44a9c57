package unnamed;

import cn.uc.application.app.WebClient;

/**
 * Worker: runs one job of a screen in the background.
 */
public class Worker extends Thread {
    private final int job;
    private final Object target;

    public Worker(int job, Object t) {
        this.job = job;
        this.target = t;
    }

    public void run() {
        // The job number fixes the target's type. A mismatched target throws ClassCastException on
        // this thread, and unlisted jobs do nothing.
        switch (job) {
            case 3:
                ((DownloadManager) target).refresh();
                break;
            case 4:
                ((DownloadManager) target).applyRename();
                break;
            case 5:
                ((FileBrowser) target).pasteClipboard();
                break;
            case 6:
                ((FileBrowser) target).applyRename();
                break;
            case 7:
                ((FileBrowser) target).deleteSelected();
                break;
            case 14:
                ((PhotoCaptureCanvas) target).startCamera();
                break;
            case 15:
                ((PhotoCaptureCanvas) target).takeSnapshot();
                break;
            case 20: {
                // Job 20 expects an Object[] of FileBrowser, HtmlWriter and String, in that order.
                Object[] a = (Object[]) target;
                ((FileBrowser) a[0]).populate((HtmlWriter) a[1], (String) a[2]);
                break;
            }
            case 26: {
                // The mode-3 action has no visible work: it only ends the progress of the
                // progress screen shown, which whoever shows one names in WebClient.
                ProgressScreen s = WebClient.instance.progressScreen;
                // With no progress screen shown, this job has no effect.
                if (s != null) {
                    s.setProgress(99);
                }
                break;
            }
            default:
                break;
        }
    }
}
