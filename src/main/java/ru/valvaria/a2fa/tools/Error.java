/*
 * Exception that carries display options: a message resource, a title text or resource, and a
 * fatal flag. It also turns any throwable chain into an Info for the UI. info() walks the cause
 * chain for the first usable message and the first title set in an Error's options. From the cause
 * of the message-giving link, it then takes a server message as subMessage, or otherwise details.
 * Info can be saved to and read from a Bundle, and showToast passes its message and title to App.
 */
package ru.valvaria.a2fa.tools;

import android.os.Build;
import android.os.Bundle;

import androidx.core.util.Consumer;

import com.nimbusds.jose.util.StandardCharset;

import java.util.Arrays;
import java.util.Objects;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.http.HttpClient;
import ru.valvaria.a2fa.otp.Otp;

public class Error extends Exception
{
    /**
     * The value -1 means "not set" for both resource ids; info() prefers m_title over m_titleID.
     */
    public static class Opts
    {
        public int m_messageID = -1;

        public String m_title = null;
        public int m_titleID = -1;

        public boolean m_fatal = false;

        public Opts setMessageID(int messageID)
        {
            m_messageID = messageID;
            return this;
        }

        public Opts setTitleID(int titleID)
        {
            m_titleID = titleID;
            return this;
        }

        public Opts setTitle(String title)
        {
            m_title = title;
            return this;
        }

        public Opts setFatal()
        {
            m_fatal = true;
            return this;
        }
    }

    /**
     * The setter overrides narrow the return type so chained calls can end in build.
     */
    public static class Builder extends Opts {
        private String m_message = null;

        @Override
        public Builder setMessageID(int messageID) {
            super.setMessageID(messageID);
            return this;
        }

        @Override
        public Builder setTitleID(int titleID) {
            super.setTitleID(titleID);
            return this;
        }

        @Override
        public Builder setTitle(String title) {
            super.setTitle(title);
            return this;
        }

        @Override
        public Builder setFatal() {
            super.setFatal();
            return this;
        }

        public Opts setMessage(String message) {
            m_message = message;
            return this;
        }

        public Error build() {
            return new Error(this, m_message);
        }

        public Error build(Throwable cause) {
            return new Error(this, m_message, cause);
        }

        /**
         * Each exception the returned consumer receives becomes the cause of a new Error. That
         * Error keeps this builder itself as its Opts, and m_message is read when the consumer
         * runs, not when the adapter is made.
         */
        public Consumer<Exception> buildConsumerAdapter(Consumer<Exception> consumer) {
            return (ex) -> consumer.accept(new Error(this, m_message, ex));
        }
    }

    /**
     * Stays null for errors made by the constructors without Opts; the message lookup then falls
     * back to getMessage().
     */
    private Opts m_opts = null;

    public Error() {
    }

    public Error(String message) {
        super(message);
    }

    public Error(String message, Throwable cause) {
        super(message, cause);
    }

    public Error(Opts opts) {
        m_opts = opts;
    }

    public Error(Opts opts, String message) {
        super(message);
        m_opts = opts;
    }

    public Error(Opts opts, String message, Throwable cause) {
        super(message, cause);
        m_opts = opts;
    }

    public Opts opts() {
        return m_opts;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Filled by info() or fromBundle; info() never sets navResId or navArgs, so they keep -1 and
     * null unless a caller sets them.
     */
    public static class Info
    {
        public String message = null;
        public String subMessage = null;
        public String title = null;
        public String details = null;

        public boolean fatal = false;

        public int    navResId = -1;
        public Bundle navArgs = null;

        /**
         * The keys here must match those read in fromBundle.
         */
        public Bundle toBundle()
        {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            bundle.putString("subMessage", subMessage);
            bundle.putString("title", title);
            bundle.putString("details", details);
            bundle.putBoolean("fatal", fatal);
            bundle.putInt("navResId", navResId);
            bundle.putBundle("navArgs", navArgs);

            return bundle;
        }

        /**
         * Missing keys come back as Bundle defaults, so an absent navResId reads as 0 rather than
         * -1.
         */
        public static Info fromBundle(Bundle bundle)
        {
            if (bundle == null) {
                return null;
            }

            Info info = new Info();
            info.message = bundle.getString("message");
            info.subMessage = bundle.getString("subMessage");
            info.title = bundle.getString("title");
            info.details = bundle.getString("details");
            info.fatal = bundle.getBoolean("fatal");
            info.navResId = bundle.getInt("navResId");
            info.navArgs = bundle.getBundle("navArgs");

            return info;
        }

        /**
         * Only message takes part, so two Infos with the same message but different titles or
         * details are equal and hash alike.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o){
                return true;
            }

            if (!(o instanceof Info)){
                return false;
            }

            Info info = (Info) o;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return Objects.equals(message, info.message);
            }
            else {
                return message.equals(info.message);
            }
        }

        @Override
        public int hashCode() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                return Arrays.hashCode(new Object[] { message });
            }
            else{
                return Arrays.hashCode(message.getBytes(StandardCharset.UTF_8));
            }
        }
    }

    /**
     * Returns null for a null throwable; otherwise each Info field stays null when the chain
     * provides nothing for it.
     */
    public static Info info(Throwable throwable)
    {
        if (throwable == null) {
            return null;
        }

        Info info = new Info();

        // fatal
        {
            if (throwable instanceof Error)
            {
                Opts opts = ((Error)throwable).opts();

                if (opts != null) {
                    info.fatal = opts.m_fatal;
                }
            }
        }

        // message и cause (причина того исключения, что дало message)
        Throwable cause = null;
        Throwable next = throwable;

        // Stops at the first link that yields a message, and cause becomes that link's own cause.
        // Example: A (plain, no message) caused by B (Error with a message id) caused by C. A
        // gives null, B gives the message, and cause becomes C. If the message comes from the last
        // link, cause is null.
        while (next != null && info.message == null)
        {
            info.message = getErrorMessage(next);

            next = next.getCause();

            // This specific biometric enrolment failure replaces the message with a localized
            // text, and its exception becomes the cause.
            if (next instanceof IllegalStateException && Objects.equals(next.getMessage(), "At least one biometric must be enrolled to create keys requiring user authentication for every use")){
                info.message = App.instance().getString(R.string.no_safe_biometric_found);
            }

            if (info.message != null) {
                cause = next;
            }
        }

        // title
        {
            next = throwable;

            // Takes the first title found in any Error's options along the whole chain,
            // independent of where the message came from.
            while (next != null && info.title == null)
            {
                if (next instanceof Error)
                {
                    Opts opts = ((Error)next).opts();

                    if (opts != null)
                    {
                        if (opts.m_title != null)
                        {
                            info.title = opts.m_title;
                        }
                        else if (opts.m_titleID != -1)
                        {
                            info.title = App.instance().getResources().getString(opts.m_titleID);
                        }
                    }
                }

                next = next.getCause();
            }
        }

        // subMessage и details по цепочке, начиная с cause:
        // subMessage - сообщение первого HttpClient.ServerMessageError;
        // details ищутся только без subMessage - сообщение первого Error,
        // а если его нет - trace самого cause
        {
            // The search starts below the message-giving link, so a null cause leaves both
            // subMessage and details null.
            throwable = cause; // начиная с cause

            // subMessage из HttpClient.ServerMessageError
            next = throwable;

            while (next != null && info.subMessage == null)
            {
                if (next instanceof HttpClient.ServerMessageError)
                {
                    info.subMessage = next.getMessage();
                }

                next = next.getCause();
            }

            if (info.subMessage == null) // subMessage нет - ищем details
            {
                next = throwable;
                while (next != null && info.details == null)
                {
                    if (next instanceof Error)
                    {
                        info.details = getErrorMessage(next);
                    }

                    next = next.getCause();
                }

                // With no Error below the message link, the cause's toString, which includes its
                // class name, serves as details.
                if (throwable != null && info.details == null) {
                    info.details = getErrorMessage(throwable, true);
                }
            }
        }

        return info;
    }

    private static String getErrorMessage(Throwable ex) {
        return getErrorMessage(ex, false);
    }

    /**
     * Each branch returns null when it has nothing to show, which lets info() move on to the next
     * cause. For an IllegalArgumentException with message "x", it returns the localized text
     * followed by " (x)".
     */
    private static String getErrorMessage(Throwable ex, boolean trace)
    {
        if (ex instanceof Error)
        {
            Opts opts = ((Error)ex).opts();

            if (opts != null && opts.m_messageID != -1) {
                return App.instance().getResources().getString(opts.m_messageID);
            }

            // фолбек
            return ex.getMessage();
        }
        else if (ex instanceof IllegalArgumentException)
        {
            String msg = ex.getMessage();

            return (msg == null) ?
                    App.instance().getResources().getString(R.string.errorIllegalArg) :
                    App.instance().getResources().getString(R.string.errorIllegalArg) + " (" + msg + ")";
        }
        else if (ex instanceof Otp.UnsupportedFormatException)
        {
            String msg = ex.getMessage();

            return (msg == null) ?
                    App.instance().getResources().getString(R.string.errorUnsupportedFormat) :
                    App.instance().getResources().getString(R.string.errorUnsupportedFormat) + " (" + msg + ")";
        }
        else if (ex instanceof HttpClient.CodeError || ex instanceof HttpClient.ServerMessageError)
        {
            return ex.getMessage();
        }
        else
        {
            // The trace flag only changes the result for exception types not matched above.
            return trace ? ex.toString() : ex.getMessage();
        }
    }

    /**
     * Does nothing for null; only the message and title are shown, and subMessage and details are
     * dropped.
     */
    public static void showToast(final Exception ex) {
        final Info info = info(ex);

        if (info == null) {
            return;
        }

        App.instance().showErrorToast(info.message, info.title);
    }

    /**
     * The returned consumer shows a toast for each exception it receives.
     */
    public static Consumer<Exception> toastConsumer(Exception ex) {
        return (e)-> { showToast(e); };
    }
}
