/*
 * Lists the three kinds of dropdown: API, APP and USER.
 */
package mobi.calrono.appsv2.dropdown.types

enum class DropdownTypes {
    API, APP, USER
}
