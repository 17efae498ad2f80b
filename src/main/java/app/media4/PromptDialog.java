package app.media4;

import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.util.List;

/**
 * A question with a few answers, shown as a Prompt. Subclasses give the title and the choices and
 * hear the answer: the chosen choice's data (or its position when it has none), or, when the user
 * closed the prompt without choosing, a call marked as coming from that interaction.
 */
public abstract class PromptDialog {

    protected abstract String getTitle();

    protected abstract List<Prompt.Choice> buildChoices();

    protected abstract void onChoiceSelected(int which, boolean fromUserInteraction);

    protected void onDismissed() {
    }

    public void show() {
        final Prompt prompt = new Prompt();
        prompt.setTitle(getTitle());
        for (Prompt.Choice choice : buildChoices()) {
            prompt.addChoice(choice);
        }
        prompt.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                if (result >= 1000) {
                    Prompt.Choice choice = prompt.getSelectedChoice();
                    Object data = choice != null ? choice.getData() : null;
                    onChoiceSelected(data instanceof Integer ? (Integer) data : result - 1000, false);
                } else {
                    onChoiceSelected(result, true);
                }
                onDismissed();
            }
        });
    }
}
