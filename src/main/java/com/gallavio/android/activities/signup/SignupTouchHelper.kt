/*
 * Makes the server URL container visible once the username and phone number fields together have
 * been released ten times. Both touch listeners push raw events into one shared subject, so the
 * count combines touches on either field. The stream keeps only ACTION_UP events, drops the first
 * nine and takes the tenth, then switches to the main thread to change visibility.
 */
package com.gallavio.android.activities.signup

import android.view.MotionEvent
import android.view.View
import com.gallavio.util.RxUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

class SignupTouchHelper {

    companion object {

        // Number of ACTION_UP touches skipped before the container is made visible
        private val ACTION_UP_TOUCHES_BEFORE_VISIBLE = 9L

        /**
         * Installs the listeners and starts the count. The caller owns the returned Disposable,
         * and disposing it stops the reveal but leaves both listeners attached. After the tenth
         * release the stream completes, and later touches are forwarded to a subject that no
         * longer has a subscriber.
         */
        internal fun watchTouches(credentialsViewHolder: CredentialsViewHolder): Disposable {
            val touches = PublishSubject.create<MotionEvent>()
            credentialsViewHolder.rawUsernameView.setOnTouchListener(
                View.OnTouchListener { view: View?, event: MotionEvent? -> forwardUsernameTouch(touches, view, event!!) })
            credentialsViewHolder.phoneNumberView.setOnTouchListener(
                View.OnTouchListener { view: View?, event: MotionEvent? -> forwardPasswordTouch(touches, view, event!!) })

            // With a skip of 9, the first element reaching firstElement is the tenth ACTION_UP.
            // The visibility change is moved to the main thread because views may only be changed
            // there.
            return touches
                .filter(ActionUpPredicate())
                .skip(ACTION_UP_TOUCHES_BEFORE_VISIBLE)
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(VisibilityConsumer(credentialsViewHolder), RxUtils.logError)
        }

        /**
         * Returning false marks the event as not consumed, so the field still handles focus,
         * cursor and typing normally.
         */
        private fun forwardUsernameTouch(touches: Subject<MotionEvent>, view: View?, event: MotionEvent) : Boolean {
            touches.onNext(event)
            return false
        }

        private fun forwardPasswordTouch(touches: Subject<MotionEvent>, view: View?, event: MotionEvent) : Boolean {
            touches.onNext(event)
            return false
        }

        /**
         * Compares the whole action value with ACTION_UP, so pointer-up events from multi-touch,
         * which carry a different action, are not counted.
         */
        private class ActionUpPredicate : Predicate<MotionEvent> {
            @Throws(Exception::class)
            override fun test(t: MotionEvent): Boolean {
                return t.action == MotionEvent.ACTION_UP
            }
        }

        private class VisibilityConsumer(private val holder: CredentialsViewHolder) : Consumer<MotionEvent> {
            @Throws(Exception::class)
            override fun accept(event: MotionEvent) {
                holder.serverUrlContainerView.visibility = View.VISIBLE
            }
        }

    }

}
