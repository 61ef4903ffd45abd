/*
 * Shows the privacy consent prompt and reports the user's choice through a PrivacyClickListener.
 * The body text has a clickable policy title that opens PrivacyActivity. The two buttons call the
 * listener's cancel() or ok() and then close the dialog. onStart sizes the window relative to the
 * screen.
 */
package com.mj.video;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Objects;

public class PrivacyDialog extends DialogFragment {
    private PrivacyClickListener clickListener;
    private TextView tvPrivacy, cancel, ok;
    private View view;
    private String appName;

    /**
     * The listener is stored after show() queues the fragment; it is read only inside the button
     * handlers, which run once the view is on screen. A null listener just closes the dialog
     * without a callback.
     */
    public static void show(FragmentManager manager, PrivacyClickListener listener) {
        PrivacyDialog dialog = new PrivacyDialog();
        dialog.show(manager, "PrivacyDialog");
        dialog.setClickListener(listener);
    }


    public void setClickListener(PrivacyClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root layout parameters are not applied; onStart sets the
        // window size instead.
        view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_privacy,null);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvPrivacy = view.findViewById(R.id.tvPrivacy);
        cancel = view.findViewById(R.id.cancel);
        ok = view.findViewById(R.id.ok);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append("    感谢您使用本软件!我们非常重视您的个人信息和隐私保护。在您使用我们的产品前，请仔细阅读《用户协议及隐私政策》， " +
                "我们将严格按照经您同意的各项条款使用您的个人信息。如您同意，请点击“同意”，开始使用我们的产品和服务。");
        // Characters 47..58 are the 《用户协议及隐私政策》 title, which opens the policy page
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(requireContext(),PrivacyActivity.class);
                startActivity(intent);
            }

            // Draws the title in colorAccent with no underline, so it stands out from the body
            // without looking like a web link.
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.colorAccent));
                ds.setUnderlineText(false);
            }
        },47,58, 0);
        // LinkMovementMethod is what lets the ClickableSpan receive touches; without it the title
        // is drawn but tapping it does nothing.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        // The listener is notified before dismissal, so its cancel() runs while the dialog is
        // still attached.
        cancel.setOnClickListener(view1 -> {
            if (clickListener!=null)
                clickListener.cancel();
            this.dismiss();
        });
        ok.setOnClickListener(view1 -> {
            if (clickListener!=null)
                clickListener.ok();
            this.dismiss();
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Window window = Objects.requireNonNull(getDialog().getWindow());
        // 90% of screen width and 36% of height; on a 1080×2340 display that is 972×842 pixels,
        // since 2340×0.36=842.4 is truncated by the int cast.
        window.setLayout((int) (displayMetrics.widthPixels*0.9), (int) (displayMetrics.heightPixels*0.36));
    }
}
