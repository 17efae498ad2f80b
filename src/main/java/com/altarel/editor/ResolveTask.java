/*
 * Runs on the controller's handler, resolving and playing the loaded item's preview; exceptions
 * are printed instead of propagating.
 */
package com.altarel.editor;

class ResolveTask implements Runnable {

    final PreviewLoadTask loadTask;

    ResolveTask(PreviewLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void run() {
        try {
            loadTask.outer.resolvePreviewUrl(loadTask.item);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
