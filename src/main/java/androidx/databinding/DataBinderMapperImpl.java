// Generated code written by hand (the Android data binding generator is not available here): which
// binding class binds which of the app's data-binding layouts.
package androidx.databinding;

import android.view.View;

import co.valmera.app.R;
import co.valmera.app.databinding.LiveSessionBinding;

public class DataBinderMapperImpl implements DataBindingUtil.DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(View root, int layoutId) {
        if (layoutId == R.layout.activity_live_session) return LiveSessionBinding.bind(root);
        throw new IllegalArgumentException("no binding for layout " + layoutId);
    }
}
