// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): a plain share button
// that keeps its content and shares nothing.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import com.facebook.share.model.ShareLinkContent;

public class ShareButton extends Button {

    private ShareLinkContent shareContent;

    public ShareButton(Context context) {
        super(context);
        setText("Condividi");
    }

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Condividi");
    }

    public ShareButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText("Condividi");
    }

    public void setShareContent(ShareLinkContent content) {
        this.shareContent = content;
    }
}
