/*
 * Lets the user tick the courses to go live with, loading them page by page through
 * CourseListLiveViewModel with a debounced search, and returns the ticked courses. liveCourses
 * arrives through the intent and carries the selection. On every fetch, its ticked ids go first as
 * priority ids, with entityId at the very front. Results come back through LiveData into
 * CourseListLiveAdapter. Ticks flow back through onCourseSelectionChanged. SearchTask reaches
 * loadCourses through the shared handler, and Proceed merges liveCourses with the adapter's
 * current ticks.
 */
package co.valmera.app.ui.common.liveClasses.courseList

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import core.app.main.ui.common.utils.isFalse
import core.app.main.ui.common.utils.isInvalidObject
import core.app.main.ui.common.utils.isValidObject
import core.app.main.ui.common.utils.orFalse
import core.app.main.ui.common.liveclasses.CourseListLiveViewModel
import core.app.main.ui.common.liveclasses.courselist.CourseListLiveAdapter
import kotlinx.android.synthetic.main.activity_course_list_live.*
import java.util.Timer

class CourseListLiveActivity : BaseActivity(), CourseListLiveAdapter.Listener {
	companion object {
		const val PARAM_COURSE_LIST = "PARAM_COURSE_LIST"
		const val PARAM_ENTITY_ID = "PARAM_ENTITY_ID"
	}

	lateinit var viewModel: CourseListLiveViewModel
	lateinit var courseListLiveAdapter: CourseListLiveAdapter
	private var liveCourses: ArrayList<LiveCourseModel>? = null
	private var entityId: Int = -1
	/**
	 * Replaced on each keystroke, because a cancelled java.util.Timer cannot schedule again.
	 */
	private var searchTimer = Timer()
	/**
	 * Created on the activity's thread, so SearchTask can post timer work back onto it.
	 */
	val handler: Handler = Handler()

	private val startPage = 1

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_course_list_live)
		setupViewModel()
		setupToolbar()

		entityId = intent.getIntExtra(PARAM_ENTITY_ID, -1)
		if (intent.hasExtra(PARAM_COURSE_LIST)) {
			liveCourses = intent.getParcelableArrayListExtra(PARAM_COURSE_LIST)
			// Proceed starts enabled only when a non-empty selection was passed in. Later it is
			// turned on by onCourseSelectionChanged.
			btn_proceed.isEnabled = !liveCourses.isNullOrEmpty()
		}

		// From here on liveCourses is non-null, even when the intent carried no list.
		if (liveCourses == null) liveCourses = arrayListOf()

		setupSearch()
		setupRecyclerView()
		observeViewModel()
		setupOnClickListeners()
	}

	private fun setupOnClickListeners(){
		btn_proceed.setOnClickListener {
			val selectedCourses = getSelectedCourses()
			if (selectedCourses.isEmpty()) {
				Toast.makeText(this, getString(R.string.select_at_least_one_course_msg), Toast.LENGTH_SHORT).show()
				return@setOnClickListener
			}

			val intent  = Intent().apply {
				putParcelableArrayListExtra(PARAM_COURSE_LIST, selectedCourses)
			}
			setResult(RESULT_OK, intent)
			finish()
		}
	}

	private fun setupViewModel() {
		getActivityComponent()?.let {
			it.inject(this)
		}
		viewModel = ViewModelProvider(this, viewModelFactory)[CourseListLiveViewModel::class.java]
	}

	private fun setupToolbar() {
		toolbar_course_list.setNavigationIcon(R.drawable.ic_arrow_back)
		setSupportActionBar(toolbar_course_list)
		supportActionBar?.setTitle(getString(R.string.go_live))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		toolbar_course_list.setNavigationOnClickListener { onBackPressed() }
	}

	private fun setupSearch() {
		search_view.findViewById<View>(R.id.search_plate).setBackgroundColor(resources.getColor(R.color.white))

		layout_search_container.setOnClickListener {
			if (search_view.isIconified) {
				tv_search.visibility = View.GONE
				search_view.isIconified = false
			}
		}

		layout_search.setOnClickListener {
			if (search_view.isIconified) {
				tv_search.visibility = View.GONE
				search_view.isIconified = false
			}
		}

		search_view.setOnSearchClickListener { tv_search.visibility = View.GONE }

		search_view.setOnQueryTextFocusChangeListener { _, hasFocus ->
			if (!hasFocus && search_view.query.toString().isEmpty()) {
				search_view.onActionViewCollapsed()
				tv_search.visibility = View.VISIBLE
			}
		}

		search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
			override fun onQueryTextSubmit(query: String): Boolean = false

			override fun onQueryTextChange(newText: String): Boolean {
				if (TextUtils.isEmpty(newText)) {
					// When the query is cleared, the full list is reloaded only if the search view
					// has width. This skips the call while the view has no width.
					if (search_view.width > 0) {
						searchTimer.cancel()
						viewModel.setSearchQuery(null)
						loadCourses(true)
					}
				} else {
					searchTimer.cancel()
					searchTimer = Timer()
					// Gives a 500 ms debounce: each change cancels the pending task, so only text
					// left unchanged for 500 ms triggers a search reload.
					searchTimer.schedule(SearchTask(this@CourseListLiveActivity, newText), 500)
				}
				return true
			}
		})
	}

	private fun setupRecyclerView() {
		rv_course_list.layoutManager = LinearLayoutManager(this)
		rv_course_list.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
		courseListLiveAdapter = CourseListLiveAdapter(arrayListOf(), this, entityId)
		rv_course_list?.adapter = courseListLiveAdapter

		val selectedCourseIds = getSelectedCourseIds()
		val priorityCourseIds = arrayListOf<Int>()

		// Example: selected ids [3, 7] with entityId 3 give priority ids [3, 7]. The entity's id
		// is removed and then put first, so it never appears twice.
		if (entityId.isValidObject()) {
			selectedCourseIds.remove(entityId)
			priorityCourseIds.add(entityId)
		}

		priorityCourseIds.addAll(selectedCourseIds)
		viewModel.fetchCourses(false, priorityCourseIds, startPage)

		rv_course_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
				super.onScrollStateChanged(recyclerView, newState)
				// A false canScrollVertically(1) means the list is at its bottom. The next load is
				// requested only once scrolling is idle, nothing is loading, and the view model
				// reports more data.
				if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
					if (!viewModel.isLoading() && viewModel.hasMoreData()) {
						loadCourses(isRefresh = false)
					}
				}
			}
		})
	}

	private fun observeViewModel() {
		viewModel.getCourseListLiveData().observe(this) { resource ->
			when (resource.status) {
				ResourceStatus.LOADING -> showLoading()
				ResourceStatus.ERROR -> {
					hideLoading()
					showError(resource.error?.localizedMessage ?: getString(R.string.some_error_occurred))
				}
				ResourceStatus.SUCCESS -> {
					hideLoading()
					@Suppress("UNCHECKED_CAST")
					val data = resource.data as Pair<Boolean, CourseListModel>
					onCoursesLoaded(data.first, data.second)
				}
			}
		}
	}

	fun loadCourses(isRefresh: Boolean) {
		val priorityCourseIds = getSelectedCourseIds()
		// The entity's course stays first, as on the first load.
		if (entityId.isValidObject()) {
			priorityCourseIds.remove(entityId)
			priorityCourseIds.add(0, entityId)
		}
		viewModel.fetchCourses(isRefresh, priorityCourseIds, startPage)
	}

	override fun onDestroy() {
		super.onDestroy()
		// A search still pending would reload a closed screen.
		searchTimer.cancel()
		handler.removeCallbacksAndMessages(null)
	}

	private fun getSelectedCourseIds(): ArrayList<Int> {
		val selectedCourseIds = arrayListOf<Int>()
		// Keeps the order of liveCourses and skips entries without a courseId.
		liveCourses?.forEach { course ->
			if (course.isSelected.orFalse() && course.courseId != null) {
				selectedCourseIds.add(course.courseId.toString().toInt())
			}
		}
		return selectedCourseIds
	}

	private fun getSelectedCourses(): ArrayList<LiveCourseModel> {
		// The adapter's state wins over the passed-in list for the courses it holds. Example: id 5
		// is ticked in liveCourses but unticked in the adapter, so it is dropped; id 8 is ticked
		// only in the adapter, so it is added. Ids the adapter never loaded keep their passed-in
		// state.
		val selectedCoursesMap = mutableMapOf<Int, LiveCourseModel>()

		// Initial selected courses from passed list
		liveCourses?.forEach { course ->
			if (course.isSelected.orFalse() && course.courseId != null) {
				selectedCoursesMap[course.courseId.toString().toInt()] = course
			}
		}

		// Check user interactions from adapter
		courseListLiveAdapter.getCourses().forEach { course ->
			val id = course.courseId ?: -1
			// A null courseId becomes -1 and is then screened by isInvalidObject.
			if (id.isInvalidObject()) return@forEach
			if (!selectedCoursesMap.containsKey(id) && course.isSelected.orFalse()) {
				selectedCoursesMap[id] = course
			} else if (selectedCoursesMap.containsKey(id) && course.isSelected.isFalse()) {
				selectedCoursesMap.remove(id)
			}
		}

		return ArrayList(selectedCoursesMap.values)
	}

	private fun onCoursesLoaded(isRefresh: Boolean, courseListModel: CourseListModel) {
		// Clears the loading flag first, so the scroll listener can ask for the next page.
		viewModel.setLoading(false)
		courseListModel.liveCourseListModel?.let {
			courseListLiveAdapter.updateCourses(isRefresh, it)
		}
	}

	override fun onCourseSelectionChanged(liveCourseModel: LiveCourseModel, position: Int, isSelected: Boolean) {
		// Kept in liveCourses, where a search reload's re-marking and Proceed read the ticks.
		liveCourses?.removeAll { it.courseId == liveCourseModel.courseId }
		// The replaced course moves to the end of liveCourses. Proceed is enabled by any change,
		// including an untick.
		liveCourses?.add(liveCourseModel)
		if (!btn_proceed.isEnabled) {
			btn_proceed.isEnabled = true
		}
	}
}
