/*
 * Auto-complete field whose suggestion items are maps; picking one inserts that item's
 * "packageName" value.
 */
package com.appsflyer.referrerSender;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.HashMap;

public class PackageNameAutoComplete extends AutoCompleteTextView {
    public PackageNameAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // Each item must be a HashMap or the cast throws ClassCastException; a missing key yields
        // null.
        return (CharSequence) ((HashMap) selectedItem).get("packageName");
    }
}
