/*
 * Builds the dialog asked when leaving narration recording, with an optional record choice and a
 * cancel choice, and reports the selection to a listener. setListener both stores the listener and
 * shows the dialog, and dismissal drops the listener, so later selections reach nobody.
 */
package app.media4;

import android.content.res.Resources;

import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.viewcontroller.Prompt;

import app.resources.ResourceIds2;

import java.util.ArrayList;
import java.util.List;

/**
 * Prompt shown when leaving narration recording
 */
public class ExitNarrationPrompt extends PromptDialog
{

    public interface NarrationListener
    {
        void handleExitNarrationRecordingPromptSelection(int which);
    }
    private NarrationListener listener;

    private boolean includeRecordChoice;

    public ExitNarrationPrompt(boolean includeRecordChoice)
    {
        super();
        this.includeRecordChoice = includeRecordChoice;
    }

    @Override
    protected void onDismissed()
    {
        listener = null;
    }

    @Override
    protected void onChoiceSelected(int which, boolean fromUserInteraction)
    {
        if (listener != null)
        {
            // When the selection comes from user interaction the listener receives 2 instead of
            // which; otherwise it receives which unchanged.
            listener.handleExitNarrationRecordingPromptSelection(fromUserInteraction ? 2 : which);
        }
    }

    @Override
    protected List<Prompt.Choice> buildChoices()
    {
        List<Prompt.Choice> choices = new ArrayList<>(3);

        Resources resources = ApplicationState.getInstance().getResources();
        if (includeRecordChoice)
        {
            // The record choice is tagged with data 1 and comes first, but only when the
            // constructor asked for it; cancel is tagged 0 and is always present.
            Prompt.Choice recordChoice = new Prompt.Choice(resources.getString(ResourceIds2.recordChoiceLabel), false);
            recordChoice.setData(1);
            choices.add(recordChoice);
        }
        Prompt.Choice cancelChoice = new Prompt.Choice(resources.getString(ResourceIds2.cancelChoiceLabel), false);
        cancelChoice.setData(0);
        choices.add(cancelChoice);

        return choices;
    }

    @Override
    protected String getTitle()
    {
        final Resources resources = ApplicationState.getInstance().getResources();
        return resources.getString(ResourceIds2.exitNarrationTitle);
    }

    /**
     * Set the listener for this prompt and show it
     * @param listener to set
     */
    public void setListener(NarrationListener listener)
    {
        this.listener = listener;
        show();
    }
}
