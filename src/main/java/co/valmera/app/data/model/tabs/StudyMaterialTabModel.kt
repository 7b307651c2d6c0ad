package co.valmera.app.data.model.tabs

/** One tab of the free-resources screen: its key (studyMaterial, video or test) and its label. */
data class StudyMaterialTabModel(val tabKey: String?, val tabLabel: String?)
