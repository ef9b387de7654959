package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in, written from the app's callers, for the support library's alert dialog under the
 * obfuscated name the app calls (the real library has no class of this name). It is the
 * framework's AlertDialog; its builder {@link a} keeps the parameters in {@link a.Params}.
 */
public class c extends AlertDialog
{
    protected c(Context context)
    {
        super(context);
    }

    public static class a
    {
        /**
         * The builder's parameters. The app sets the Cancel button through l (its text) and n
         * (its listener).
         */
        public static class Params
        {
            public Context a;
            CharSequence title;
            CharSequence message;
            View view;
            DialogInterface.OnClickListener positiveListener;
            public CharSequence l;
            public DialogInterface.OnClickListener n;
            DialogInterface.OnCancelListener cancelListener;
        }

        public final Params a = new Params();

        public a(Context context)
        {
            a.a = context;
        }

        public a a(int titleId)
        {
            a.title = a.a.getText(titleId);
            return this;
        }

        public a b(CharSequence message)
        {
            a.message = message;
            return this;
        }

        public a a(View view)
        {
            a.view = view;
            return this;
        }

        /**
         * The OK button's listener.
         */
        public a a(DialogInterface.OnClickListener listener)
        {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener)
        {
            a.cancelListener = listener;
            return this;
        }

        public c a()
        {
            c dialog = new c(a.a);
            if (a.title != null)
            {
                dialog.setTitle(a.title);
            }
            if (a.message != null)
            {
                dialog.setMessage(a.message);
            }
            if (a.view != null)
            {
                dialog.setView(a.view);
            }
            dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            if (a.l != null)
            {
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
