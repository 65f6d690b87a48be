package mobi.calrono.app.feedsV2.models

/**
 * The profile template fields of a profile.
 */
class FieldsProfile
