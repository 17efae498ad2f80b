package com.altarel.IMP.ui.viewcontroller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Objects;

import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StyleIds;
import com.altarel.IMP.ui.application.ApplicationState;

/**
 * Prompt is a type of view controller for use in displaying modal pop up views.
 */
public class Prompt extends ViewController implements View.OnClickListener
{
    /// The title.
    private String title = "";
    /// The subtitle. Can be null.
    private String subtitle;
    /// Indicates if check marks are displayed with each choice.
    private boolean checkable;
    /// The choices presented by this prompt.
    private ArrayList<Choice> choices = new ArrayList<Prompt.Choice>();
    /// The choice that was selected by the user.
    private Choice selectedChoice;

    /**
     * Filled in by onCreateContentView. Its child at index i is the view for choices.get(i),
     * because views are added in list order. onClick and the show listener rely on that match.
     */
    private LinearLayout choiceContainer;

    /**
     * The Choice for prompts. This class is used to represent
     * each of the options displayed to the user during a prompt.
     */
    public static class Choice
    {
        private String label;
        /// Icon bitmap for the choice. can be null.
        private Bitmap icon;
        /// Data associated with the choice.
        private Object data;
        /// Indicates if this choice is checked
        private boolean checked;

        /**
         * Initializes a Choice with a specified label.
         * @param label The label for the choice.
         * @param checked Indicates if the item should initially be checked.
         */
        public Choice(String label, boolean checked)
        {
            // A null label becomes an empty string, so the length check in onCreateContentView
            // never meets null.
            this.label = (label != null) ? label : "";
            this.checked = checked;
        }

        /**
         * Initializes a Choice with a specified label from a string resource identifier.
         * @param id The string resource identifier.
         * @param checked Indicates if the item should initially be checked.
         */
        public Choice(int id, boolean checked)
        {
            // The string is resolved once, at construction, from the application's resources.
            this(ApplicationState.getInstance().getResources().getString(id), checked);
        }

        /**
         * Returns the associated data
         * @return The associated data
         */
        public Object getData()
        {
            return data;
        }

        /**
         * Sets the icon bitmap given a resource identifier.
         * @param id A drawable resource identifier.
         */
        public void setIconResource(int id)
        {
            // If the resource cannot be decoded, BitmapFactory returns null and the choice is
            // treated as having no icon.
            setIcon(BitmapFactory.decodeResource(ApplicationState.getInstance().getResources(), id));
        }

        /**
         * Sets the icon.
         * @param icon An icon to be associated with the Choice
         * instance for use in the views.
         */
        public void setIcon(Bitmap icon)
        {
            this.icon = icon;
        }

        /**
         * Sets the data associated with this choice.
         * @param data The data to be associated with this choice.
         */
        public void setData(Object data)
        {
            this.data = data;
        }

        /**
         * Updates the checked state of the choice;
         * @param checked The new checked state.
         */
        public void setChecked(boolean checked)
        {
            this.checked = checked;
        }

        /**
         * Returns the checked state of this item.
         * @return The checked state of this item.
         */
        public boolean isChecked() { return this.checked; }
    };

    /**
     * Sets the subtitle of the prompt.
     * @param subtitle A subtitle for the prompt.
     */
    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    /**
     * Updates the title of the prompt.
     * @param title The new title.
     */
    public void setTitle(String title)
    {
        this.title = title != null ?  title : "";
    }

    /**
     * Updates the title of the prompt given a resource id.
     * @param id The id of the title string to be used by the prompt.
     */
    public void setTitleResource(int id)
    {
        // Unlike setTitle, there is no fallback here. An unknown id makes getString throw.
        this.title= ApplicationState.getInstance().getResources().getString(id);
    }

    /**
     * Adds a choice to the end of the list of choices.
     * @param choice The choice to add to the end of the list
     */
    public void addChoice(Choice choice)
    {
        // Null is rejected here, so the loops over choices never need a null check.
        Objects.requireNonNull(choice);
        choices.add(choice);
    }

    /**
     * Adds a choice to the end of the list of choices. The choice will have
     * data associated with it. It is meant to be retrieved using the getSelectedChoice
     * method of this class.
     * @param id  The id of the choice to add.
     * @param data The data to be associated with this choice.
     */
    public void addChoiceWithData(int id, Object data)
    {
        Choice choice = new Choice(id, false);
        choice.setData(data);
        this.addChoice(choice);
    }

    /**
     * Gets the selected choice or null if no choice was selected.
     * @return The selected choice or null if no choice was selected.
     */
    public Choice getSelectedChoice()
    {
        return selectedChoice;
    }

    @Override
    public void dismiss()
    {
        // Clearing first means the cancel path reports no selection to the completion handler.
        // Choosing an item calls the final dismiss(int) directly, so that selection is kept.
        selectedChoice = null;
        super.dismiss();
    }

    @Override
    public int getModalTheme()
    {
        // Always uses the prompt style, whatever the device type.
        return StyleIds.prompt;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view)
    {
        // update display
        if (view.getTag() instanceof Choice)
        {
            int index = 0;
            Choice clickedChoice = (Choice)view.getTag();
            this.selectedChoice = clickedChoice;

            // Every choice is unchecked and restyled, so at most one is checked afterwards.
            int len = choices.size();
            for (int i = 0; i < len; i++)
            {
                Choice choice = choices.get(i);
                choice.setChecked(false);

                // reset the style of every choice view
                View childView = this.choiceContainer.getChildAt(i);
                applyChoiceStyle(childView, false);

                if (choice == clickedChoice)
                    index = i;
            }

            // result codes of choices start at 1000
            index += 1000;

            if (checkable)
            {
                // update checked state
                clickedChoice.setChecked(!clickedChoice.isChecked());

                // update view

                applyChoiceStyle(view, clickedChoice.isChecked());

                // exit transition
                final int result = index;
                // The 250 ms delay lets the checked style show before the prompt closes.
                view.postDelayed(new Runnable()
                {
                    public void run() {
                        dismiss(result);
                    }
                }, 250);
            }
            else
            {
                // Without check marks there is no style to show, so the prompt closes at once.
                dismiss(index);
            }
        }

    }

    /**
     * Creates the content view.
     *
     * @param inflater - The layout inflater used to instantiate the views.
     * @param container - The parent view for the content.
     * @param bundle - A bundle that contains persisted view controller state.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        View view = inflater.inflate(LayoutIds.prompt, container, false);

        // set titles
        TextView textView = (TextView)view.findViewById(ResourceIds.title);
        textView.setText(title);

        // set subtitle
        textView = (TextView)view.findViewById(ResourceIds.subtitle);
        // Only null hides the subtitle. An empty string still leaves the view visible.
        if (subtitle != null)
            textView.setText(subtitle);
        else
            textView.setVisibility(View.GONE);

        // add choices
        choiceContainer = (LinearLayout)view.findViewById(ResourceIds.choiceContainer);
        for (Choice choice : choices)
        {
            // create a choice view
            View choiceView = inflater.inflate(LayoutIds.promptChoice, choiceContainer, false);

            // extract sub views
            TextView label = (TextView)choiceView.findViewById(ResourceIds.title);
            ImageView icon = (ImageView)choiceView.findViewById(ResourceIds.choiceIcon);

            // if an icon was specified, set it !
            if (choice.icon != null)
            {
                // The icon view is shown only for choices that have an icon. Otherwise it keeps
                // the layout's visibility.
                icon.setImageBitmap(choice.icon);
                icon.setVisibility(View.VISIBLE);
            }

            // if a label was specified, set it!
            if (choice.label.length() > 0)
                label.setText(choice.label);

            // apply style to the choice view
            if (this.checkable)
                applyChoiceStyle(choiceView, choice.isChecked());

            // hook click handler and add to parent
            choiceView.setOnClickListener(this);
            // onClick uses the tag to map a clicked view back to its Choice.
            choiceView.setTag(choice);
            choiceContainer.addView(choiceView);
        }

        return view;
    }

    /**
     * Create the prompt dialog.
     *
     * @param bundle A bundle that contains persisted view controller state.
     */
    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
        Dialog dialog = super.onCreateDialog(bundle);

        // A touch outside closes the prompt through onDismiss, which takes the cancel path and
        // clears the selection.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface dialog)
            {
                // The first choice gets focus so key navigation starts there. An empty list
                // focuses nothing.
                View focusedView = (choices != null && choices.size() > 0) ? choiceContainer.getChildAt(0) : null;
                if (focusedView != null)
                    focusedView.requestFocus();
            }
        });

        return dialog;
    }

    /**
     * Sets the style of the choice view.
     * @param view The choice view.
     * @param checked Indicates if the choice is shown as checked.
     */
    private void applyChoiceStyle(View view, boolean checked)
    {
        ImageView icon = (ImageView)view.findViewById(ResourceIds.checkIcon);
        TextView label = (TextView)view.findViewById(ResourceIds.title);
        // Unchecked views get no check background and black text. Checked views get the checked
        // drawable and colour.
        Drawable drawable = null;
        int textColor = Color.BLACK;

        Resources resource = getResources();
        if (checked)
        {
            Context context = getContext();
            drawable = ContextCompat.getDrawable(context, DrawableIds.choiceChecked);
            textColor = ResourcesCompat.getColor(resource, ColorIds.choiceCheckedText, context.getTheme());
        }

        icon.setBackground(drawable);
        label.setTextColor(textColor);
    }
}
