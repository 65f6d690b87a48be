/*
 * Makes the app's layout mapper part of the mapper that data binding consults.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new mobi.calrono.app.DataBinderMapperImpl());
  }
}
