/*
 * Hosts a stack of child ViewControllers and shows one at a time by replacing the fragment in
 * mContainerViewId. The first child is shown from onStart, or from onHiddenChanged, the first time
 * either runs with a non-empty stack; after that, lifecycle and key events are forwarded to
 * currentController. The back key is offered to the current child first, and if the child does not
 * consume it, the top controller is popped.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.resources.AnimRes;
import app.resources.DrawableIds;

import java.util.Stack;

public class NavigationController extends ViewController {

    /**
     * The top of the stack is the child on screen; the bottom entry is never popped.
     */
    private Stack<ViewController> controllerStack = new Stack<ViewController>();
    /**
     * Set by showController; it switches onStart and onHiddenChanged from showing the top
     * controller to forwarding events to it.
     */
    private boolean mChildShown;

    /**
     * The value 1 enables the push and pop custom animations in showController.
     */
    private int transitionStyle = 1;

    private ViewController currentController;

    private Drawable background;
    
    public boolean popController(boolean animate) {
        // Refuses to pop the last entry, so a back press with one controller left returns false
        // and reaches the caller.
        if (controllerStack.size() <= 1) {
            return false;
        }
        
        if (currentController != null) {
            currentController.setParentViewController(null);
        }
        
        // Reads the entry below the top before popping it; that entry becomes current and is shown
        // with the pop animations, because first is false.
        ViewController child = controllerStack.elementAt(controllerStack.size() - 2);
        controllerStack.pop();
        currentController = child;
        
        if (getFragmentManager() != null) {
            showController(child, false, animate);
        }
        
        return true;
    }

    /**
     * Handles back key press events.
     *
     * @see ViewController#onBackKeyPressed()
     */
    @Override
    public boolean onBackKeyPressed() {
        if (currentController != null) {
            // Pops only when the child does not consume the key itself.
            return currentController.onBackKeyPressed() ? true : popController(true);
        }

        return false;
    }
    
    @Override
    protected View onCreateContentView(LayoutInflater inflater,
                                       ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = null;
        
        view = new View(getActivity());
        // Uses the default navigation drawable when no background has been assigned.
        view.setBackground(background != null ? background : ContextCompat.getDrawable(getContext(), DrawableIds.navigationBackground));
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                0));
        
        return view;
    }    
    
    @Override
    public void onDestroy() {
        if (controllerStack.isEmpty()) {
            super.onDestroy();
            return;
        }

        // Drops the references to every child so none is kept after destruction.
        controllerStack.clear();
        currentController = null;
        super.onDestroy();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Until a child has been shown once, this shows the stack top, if there is one. After
        // that, the change is forwarded to the current child.
        if (!mChildShown && !controllerStack.isEmpty()) {
            ViewController topController = controllerStack.peek();

            if (getFragmentManager() != null) {
                showController(topController, true, false);
            }
        } else if (currentController != null) {
            currentController.onHiddenChanged(hidden);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return currentController != null && currentController.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return currentController != null && currentController.onKeyUp(keyCode, event);
    }
    
    @Override
    public void onStart() {
        super.onStart();

        if (controllerStack.isEmpty()) {
            return;
        }

        if (!mChildShown) {
            ViewController topController = controllerStack.peek();
            currentController = topController;

            if (getFragmentManager() != null) {
                showController(topController, true, false);
            }
        } else if (currentController != null) {
            currentController.onStart();
        }
    }

    @Override
    public void onStop() {
        if (currentController != null) {
            // The child stops before this controller does.
            currentController.onStop();
        }
        super.onStop();
    }

    private void showController(ViewController controller, boolean first, boolean animate) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        
        // Set before the commit, so later lifecycle calls forward to the current child instead of
        // showing it again.
        mChildShown = true;
        
        if (animate && transitionStyle == 1) {
            ft.setCustomAnimations(first ? AnimRes.pushEnter : AnimRes.popEnter,
                                   first ? AnimRes.pushExit : AnimRes.popExit);
        }
        // Replace removes whatever fragment is in the container, so only one child is attached at
        // a time.
        ft.replace(mContainerViewId, controller);
        ft.commit();
    }
    
}
