/*
 * Lists the tags it is handed as a multiple-choice list, each row checked from its tag's
 * isSelected. On Apply, each row's check state is written back into the same NameId objects, and
 * the whole list, picked and unpicked, is returned with RESULT_OK before the screen closes. A
 * missing extra gives an empty list.
 */
package co.valmera.app.ui.common.freeresources.selecttags

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity

/**
 * The tag picker: the tags it is handed ("param_selectable_list") with check marks; Apply returns
 * them, each marked picked or not, as PARAM_ITEMS.
 */
class SelectTagsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_tags)
        val tags = intent.getParcelableArrayListExtra<NameId>("param_selectable_list") ?: arrayListOf()
        val list = findViewById<ListView>(R.id.lv_select_tags)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, tags.map { it.name })
        // Row i shows tags[i], so the index pairs checks with tags here and again on Apply.
        tags.forEachIndexed { i, tag -> list.setItemChecked(i, tag.isSelected) }
        findViewById<Button>(R.id.btn_apply_tags).setOnClickListener {
            tags.forEachIndexed { i, tag -> tag.setIsSelected(list.isItemChecked(i)) }
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra("PARAM_ITEMS", tags))
            finish()
        }
    }
}
