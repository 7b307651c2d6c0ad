// kotlinx.android.synthetic accessors of layout activity_course_list_live (written by hand, as the plugin would give them)
package kotlinx.android.synthetic.main.activity_course_list_live

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/**
 * Each accessor runs findViewById on the Activity at every read, with no caching. It returns the
 * view only after setContentView with a layout that contains these ids.
 */
val Activity.toolbar_course_list: Toolbar get() = findViewById(R.id.toolbar_course_list)
val Activity.layout_search_container: LinearLayout get() = findViewById(R.id.layout_search_container)
val Activity.layout_search: LinearLayout get() = findViewById(R.id.layout_search)
val Activity.tv_search: TextView get() = findViewById(R.id.tv_search)
/**
 * This is AppCompat's SearchView. If the layout holds the framework SearchView instead, the cast
 * fails at the first read.
 */
val Activity.search_view: SearchView get() = findViewById(R.id.search_view)
val Activity.rv_course_list: RecyclerView get() = findViewById(R.id.rv_course_list)
val Activity.btn_proceed: Button get() = findViewById(R.id.btn_proceed)
