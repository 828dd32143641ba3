/*
 * Attaches InputService to a focused EditText the way the system would, so tests can press keys
 * and read the result in a real field. The constructor's steps depend on their order: the service
 * and its window get a token, input starts on the field's InputConnection, and only then is the
 * soft input shown. generate() then taps the button and waits for whichever provider task was
 * started.
 */
package mobil.slayer.smarttyper;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Brings InputService up on an EditText in an activity's window, as the system does. */
class ImeHarness {
    final EditText editText;
    final InputService service;

    ImeHarness() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        editText = new EditText(activity);
        activity.setContentView(editText);
        editText.requestFocus();
        service = Robolectric.setupService(InputService.class);
        IBinder token = new Binder();
        // The same token goes to the service and to its window, and showSoftInputWithToken below
        // passes it as well.
        ReflectionHelpers.setField(InputMethodService.class, service, "mToken", token);
        Object window = ReflectionHelpers.getField(service, "mWindow");
        ReflectionHelpers.callInstanceMethod(window, "setToken", ClassParameter.from(IBinder.class, token));
        EditorInfo info = new EditorInfo();
        InputConnection connection = editText.onCreateInputConnection(info);
        // This binds the service to the field, so onKey's commits and deletes edit editText; false
        // marks a fresh start rather than a restart.
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, service, "doStartInput",
                ClassParameter.from(InputConnection.class, connection),
                ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        ((InputMethod) service.onCreateInputMethodInterface()).showSoftInputWithToken(0, null, token, null);
        // Idling runs the work that showing the input posted, so the keyboard view and
        // candidatesLayout exist before any test uses them.
        shadowOf(getMainLooper()).idle();
    }

    /** Taps Generate Response and lets the task that it started, if any, deliver its result. */
    void generate() throws Exception {
        service.candidatesLayout.getChildAt(0).performClick();
        // A PENDING task never ran, and get() on it would block until the timeout, so only started
        // tasks are waited on.
        for (AsyncTask<?, ?, ?> task : new AsyncTask<?, ?, ?>[] {service.geminiTask, service.openAiTask}) {
            if (task.getStatus() != AsyncTask.Status.PENDING) {
                task.get(30, TimeUnit.SECONDS);
            }
        }
        // get() only hands back the background result; onPostExecute is queued on the main looper
        // and runs here.
        shadowOf(getMainLooper()).idle();
    }

    SlayerBoardView keyboardView() {
        return ReflectionHelpers.getField(service, "keyboardView");
    }

    /** The first key's code tells the layouts apart: q (QWERTY), a (AZERTY), ! (symbols), 1 (numbers). */
    int firstKey() {
        return keyboardView().getKeyboard().getKeys().get(0).codes[0];
    }
}
