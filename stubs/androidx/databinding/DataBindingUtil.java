// Stand-in for the Android data binding runtime (androidx.databinding), which no registry here
// serves: sets a layout as an activity's content and binds it with the app's generated mapper
// (androidx.databinding.DataBinderMapperImpl, as the real runtime finds it).
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    /** What the app's generated mapper does: the binding of [layoutId] for its inflated [root]. */
    public interface DataBinderMapper {
        ViewDataBinding getDataBinder(View root, int layoutId);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        try {
            DataBinderMapper mapper = (DataBinderMapper) Class.forName("androidx.databinding.DataBinderMapperImpl")
                    .getDeclaredConstructor().newInstance();
            return (T) mapper.getDataBinder(root, layoutId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no data binder mapper", e);
        }
    }
}
