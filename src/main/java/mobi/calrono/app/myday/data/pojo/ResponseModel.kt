package mobi.calrono.app.myday.data.pojo

/**
 * One section of a My Day reply: its name, how many entries it holds and its type.
 */
abstract class ResponseModel {
    abstract fun getName(): String

    abstract fun getCount(): Int

    abstract fun getType(): String
}
