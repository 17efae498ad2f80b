package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigText;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.OptionItem;

/**
 * Stands in for the IMG.LY PhotoEditor SDK's text option tool panel (not served): the options of the selected text
 * layer (UiConfigText's option list); its font option opens the font panel, its colour options the text and background
 * colour panels; a double tap on the text opens the text tool to edit it.
 */
public class TextOptionToolPanel extends LayerOptionToolPanel implements DataSourceAdapter.ItemClickListener<OptionItem> {

    @Keep
    public TextOptionToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    String getContentToolId() {
        return "imgly_tool_text";
    }

    @Override
    protected void onAttached(Context context, @NonNull View panelView) {
        super.onAttached(context, panelView);
        RecyclerView optionList = panelView.findViewById(R.id.imgly_option_list);
        optionList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        DataSourceAdapter adapter = new DataSourceAdapter();
        adapter.setData(getStateHandler().getStateModel(UiConfigText.class).getOptionList());
        adapter.setOnItemClickListener(this);
        optionList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(OptionItem option) {
        UiStateMenu menu = getStateHandler().getStateModel(UiStateMenu.class);
        switch (option.getValue()) {
            case 2: menu.pushTool("imgly_tool_text_font"); break;
            case 3: menu.pushTool("imgly_tool_text_foreground_color"); break;
            case 4: menu.pushTool("imgly_tool_text_background_color"); break;
            default: break;
        }
    }

    /** The text's look (font, colors, alignment) changed: recorded as a step. */
    public void onTextConfigChanged() {
        if (isAttached()) saveEndState();
    }
}
