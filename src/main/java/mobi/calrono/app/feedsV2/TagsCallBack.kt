package mobi.calrono.app.feedsV2

interface TagsCallBack {
    /**
     * One page of tags as Gson read it: plain strings, or maps carrying a "name".
     */
    fun onTagsLoaded(tags: List<*>)
}
