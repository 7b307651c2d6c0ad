/*
 * Binds a mutable course list to checkbox rows and stores each tick on the course model itself, so
 * ticks survive scrolling and paging. updateCourses replaces or appends the courses and forces a
 * tick on the entityId course; onBindViewHolder copies isSelected into the box and reports each
 * change to the listener.
 */
package core.app.main.ui.common.liveclasses.courselist

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel

/** The courses as ticks; the course of [entityId] (the live class's own) is ticked whenever it is listed. */
class CourseListLiveAdapter(
    private val courses: ArrayList<LiveCourseModel>,
    private val listener: Listener,
    private val entityId: Int
) : RecyclerView.Adapter<CourseListLiveAdapter.ViewHolder>() {

    interface Listener {
        fun onCourseSelectionChanged(liveCourseModel: LiveCourseModel, position: Int, isSelected: Boolean)
    }

    class ViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)

    fun getCourses(): List<LiveCourseModel> = courses

    /** A refresh replaces the list; otherwise the page is added at its end. */
    fun updateCourses(isRefresh: Boolean, newCourses: List<LiveCourseModel>) {
        if (isRefresh) courses.clear()
        // This runs on every update, so unticking that course is undone whenever a later page or
        // refresh contains it again.
        newCourses.forEach { if (it.courseId == entityId) it.isSelected = true }
        courses.addAll(newCourses)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_live_course, parent, false) as CheckBox
    )

    override fun getItemCount() = courses.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val course = courses[position]
        // The old listener is removed first so that setting isChecked on a recycled row does not
        // report a change for the course it showed before.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.text = course.courseName
        holder.checkBox.isChecked = course.isSelected == true
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            course.isSelected = isChecked
            // The position is read when the box changes, so it is current even if rows have moved
            // since binding; it can be NO_POSITION (-1).
            listener.onCourseSelectionChanged(course, holder.bindingAdapterPosition, isChecked)
        }
    }
}
