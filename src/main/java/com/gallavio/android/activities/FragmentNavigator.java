/*
 * Static helpers that swap pages in an activity's support FragmentManager; each page fragment is
 * found by the tag a FragmentPageFactory gives for its index. showPage looks the target up by tag
 * and asks the factory for a new one when none exists. It then removes the current page by its
 * tag, adds or shows the target in the common fragment container, and commits. Every commit goes
 * through commitTransaction.
 */
package com.gallavio.android.activities;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ethiotelecom.androidsync.R;

public class FragmentNavigator
{
    private static void commitTransaction(FragmentTransaction transaction)
    {
        // commitAllowingStateLoss does not throw when the activity has already saved its state,
        // but changes committed then can be lost if that state is restored.
        transaction.commitAllowingStateLoss();
    }

    public static Fragment findFragment(FragmentActivity activity, String pageName)
    {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        return findFragmentInManager(fragmentManager, pageName);
    }

    public static Fragment findFragmentInManager(FragmentManager manager, String pageName)
    {
        return manager.findFragmentByTag(pageName);
    }

    public static void removeFragment(FragmentActivity activity, Fragment fragment)
    {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        commitTransaction(transaction);
    }

    private static void removeFragmentByTag(FragmentManager manager, FragmentTransaction transaction, String tag)
    {
        Fragment existingFragment = findFragmentInManager(manager, tag);

        // A tag with no fragment leaves the transaction unchanged.
        if(existingFragment != null)
        {
            transaction.remove(existingFragment);
        }
    }

    public static void showFragment(FragmentActivity activity, Fragment fragment)
    {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.show(fragment);
        commitTransaction(transaction);
    }

    /**
     * Shows the fragment for the specified page item.
     */
    public static Fragment showPage(
            FragmentPageFactory factory,
            FragmentActivity activity,
            Fragment currentPage,
            int pageIndex,
            boolean useBackStack) {

        // The page title doubles as the fragment tag, both for lookups and for add.
        String pageTag = factory.getPageTitle(pageIndex);

        String currentTag = null;
        if(currentPage != null)
        {
            currentTag = currentPage.getTag();

            // A current page with a null tag never matches, so a new transaction follows.
            if(currentTag != null && currentTag.equals(pageTag))
            {
                // The current page is matching, nothing to do.
                return currentPage;
            }
        }

        Fragment pageFragment = findFragment(activity, pageTag);

        // A fragment found by tag is reused; one that is newly created or no longer added is passed
        // the container id and tag.
        boolean firstLoad = false;
        if(pageFragment == null)
        {
            pageFragment = factory.createPage(pageIndex);
            firstLoad = true;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // isEmpty covers both a null and an empty tag, so an untagged or absent current page is
        // not removed.
        if(!TextUtils.isEmpty(currentTag))
        {
            removeFragmentByTag(fragmentManager, transaction, currentTag);
        }

        if(firstLoad || !pageFragment.isAdded())
        {
            transaction.add(R.id.common_fragmentcontainer, pageFragment, pageTag);
        }
        else
        {
            transaction.show(pageFragment);
        }

        // Fragment open transition
        transaction.setTransition(4097);

        // The back stack entry lets a back press undo this removal and add.
        if(useBackStack)
        {
            transaction.addToBackStack(null);
        }

        commitTransaction(transaction);
        // Running pending transactions at once means the page is attached when showPage returns,
        // and a findFragment call right after can see it.
        fragmentManager.executePendingTransactions();

        return pageFragment;
    }
}
