/*
 * Lets the user rename a blog. The current address and name come from the launching intent, the
 * address preview follows what is typed, and the save menu item sends a Save action to
 * EditBlogNameViewModel. State and failure streams are rendered on the main thread, and after a
 * save the new name and previewed address go back to the caller as the result. The action subject
 * and all subscriptions are rebuilt in each onStart and dropped in onStop.
 */
package com.gallavio.ui.blog.listpost;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ethiotelecom.androidsync.R;
import com.gallavio.blog.model.Blog;

import base.BaseActivity;

import injection.ServiceLocator;

import io.reactivex.subjects.PublishSubject;

import kotlin.Unit;

import viewmodel.ViewModelUtils;

public class EditBlogNameActivity extends BaseActivity {

    private TextView addressView;
    private TextView notValidNameView;
    private EditText nameEdit;

    /**
     * Static, so the trimmed base address outlives this instance and is shared with getCurrentUrl;
     * a launch without CURRENT_URL keeps whatever value was left before.
     */
    private static String currentUrl = "";
    private static String currentName = "";

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private PublishSubject<EditBlogNameViewModel.Action> actionSubject;
    private EditBlogNameViewModel viewModel;

    /**
     * Handed to the view model in bind as the cancel callback; it pushes a Cancel action into the
     * same subject as Save and returns Unit to fit the Kotlin function type.
     */
    private Unit emitCancel() {
        actionSubject.onNext(EditBlogNameViewModel.Action.Cancel.INSTANCE);
        return Unit.INSTANCE;
    }

    /**
     * While saving, only a toast shows; once a state is saved and no longer saving, the edited
     * name and the previewed address are returned with RESULT_OK and the screen closes.
     */
    public void renderState(final EditBlogNameViewModel.State state) {
        if (state.isSaving()) {
            Toast.makeText(this, R.string.blog_saving_blog, Toast.LENGTH_SHORT).show();
        }
        else if (!state.isSaving()) {
            if (state.isSaved()) {
                Intent intent = new Intent();
                intent.putExtra("NEW_BLOG_NAME", nameEdit.getText().toString());
                intent.putExtra("NEW_BLOG_URL", addressView.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    public void showError(EditBlogNameViewModel.Failure error)
    {
        if (error instanceof EditBlogNameViewModel.Failure.SaveFailed)
        {
            Toast.makeText(this, R.string.blog_saving_blog_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_edit_blog_name);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.x(true);
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            if(getIntent().getExtras().containsKey("CURRENT_URL")) {
                currentUrl = getIntent().getExtras().getString("CURRENT_URL");
            }
            if(getIntent().getExtras().containsKey("CURRENT_NAME")) {
                currentName = getIntent().getExtras().getString("CURRENT_NAME");
            }
            // keep only the base address, without the trailing blog name
            if (currentUrl != null && currentName != null) {
                // Only lengths are used, not the text: a 12-character URL with a 5-character name
                // keeps its first 7 characters, so the URL is expected to end with the name.
                currentUrl = currentUrl.substring(0, currentUrl.length() - currentName.length());
            }
        }

        notValidNameView = findViewById(R.id.notvalidname);
        addressView = findViewById(R.id.showaddress);
        addressView.setText(currentUrl + currentName);

        nameEdit = (EditText) findViewById(R.id.newblogaddress);
        nameEdit.setText(currentName);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The preview lowercases the typed name, while the saved name and the
                // NEW_BLOG_NAME extra use the text exactly as typed.
                addressView.setText(currentUrl + charSequence.toString().toLowerCase());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_post_address, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuid_save_address:
            {
                // The Blog carries only the new name; the outcome arrives later through
                // renderState or showError.
                Blog blog = new Blog();
                blog.setName(nameEdit.getText().toString());
                actionSubject.onNext(new EditBlogNameViewModel.Action.Save(blog));
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // A new subject is created on every start, and bind below receives that instance.
        actionSubject = PublishSubject.create();

        viewModel = ViewModelUtils.get(this, EditBlogNameViewModel.class, ServiceLocator::createEditBlogNameViewModel);

        // distinctUntilChanged drops repeated equal states, so an unchanged state does not show
        // the saving toast again; both streams are delivered on the main thread because their
        // handlers touch views.
        disposables.b(
                viewModel
                  .observeState()
                  .distinctUntilChanged()
                  .observeOn(ui.UiSchedulers.mainThread())
                  .subscribe(this::renderState));

        disposables.b(
                viewModel
                  .observeFailures()
                  .observeOn(ui.UiSchedulers.mainThread())
                  .subscribe(this::showError));

        viewModel.bind(actionSubject, this::emitCancel);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A disposed CompositeDisposable disposes anything added to it later, so a fresh one is
        // needed for the next onStart.
        disposables.dispose();
        disposables = new io.reactivex.disposables.CompositeDisposable();
    }

    static String getCurrentUrl() {
        return currentUrl;
    }
}
