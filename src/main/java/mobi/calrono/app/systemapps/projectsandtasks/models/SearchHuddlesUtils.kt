/*
 * Turns search-response JSON trees into app models. Each public parser takes the root element,
 * reads matched_count and walks the matched_results array, building one UserNew, Projects or Tasks
 * per entry and returning the count paired with that list; a null root gives zero and an empty
 * list. For name-like fields, an entry's highlight object wins over the plain field. Most optional
 * fields are read only when present and not JSON null, so missing keys leave the model's defaults.
 * Date strings go through the private parseDate, which tries three formats in turn and wraps the
 * result in a Firebase Timestamp.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.firebase.Timestamp
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Has no instance state; the parsers live in the companion object and are called on the class
 * itself, with no setup or call order required.
 */
class SearchHuddlesUtils {

    companion object {


        /**
         * Turns an ISO-like string into a Timestamp by trying, in order, a millisecond UTC form,
         * seconds with a numeric offset, and minutes only. For instance, a value ending in
         * :45.123Z is read by the first pattern, while one ending in :45+0530 falls to the second.
         */
        private fun parseDate(dateString: String?): Timestamp? {

            if (dateString == null) {
                return null
            }

            // Built on every call, so no SimpleDateFormat instance, which keeps mutable parse
            // state, is shared between threads.
            val iso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            // The trailing Z is a quoted literal, so the pattern itself reads no zone; pinning UTC
            // here makes the time count as UTC instead of the device's default zone.
            iso8601Format.timeZone = TimeZone.getTimeZone("UTC")
            val date: Date = try {
                // ISO 8601 format
                iso8601Format.parse(dateString)
            } catch (e: Exception) {
                // The later patterns run in the device's default zone: the second takes the offset
                // from the text, and the third ignores anything past the minutes. If the third
                // also fails, its ParseException reaches the caller, and none of the parsers here
                // catches it.
                try {
                    // Other possible format with timezone offset
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(dateString)
                } catch (e: Exception) {
                    // Fallback to the format without seconds
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(dateString)
                }
            }

            return Timestamp(date)

        }

        /**
         * Builds UserNew objects from a people search result. Every entry yields one user even
         * when fields are missing; documentId comes from _id, and designations becomes a list in
         * every case.
         */
        fun parseSearchPeople(jsonElement: JsonElement?): Pair<Int, List<UserNew>> {
            if (jsonElement != null) {
                val rootObject = jsonElement.asJsonObject
                // The count is taken as sent and is not checked against the number of entries in
                // matched_results; a missing matched_count or matched_results key makes this call
                // throw.
                val matchedCount = rootObject.get("matched_count").asInt
                val resultsArray = rootObject.getAsJsonArray("matched_results")

                val users = mutableListOf<UserNew>()
                val gson = Gson()

                for (result in resultsArray) {
                    val resultObject = result.asJsonObject

                    // Only an object is accepted here; a highlight that is present but not an
                    // object makes asJsonObject throw.
                    val resultJsonObject: JsonObject? =
                        if (resultObject.has("highlight") && !resultObject.get("highlight").isJsonNull) {
                            resultObject.get("highlight").asJsonObject
                        } else {
                            null
                        }

                    val user = UserNew()
                    // Each plain field is copied only when the key exists and is not JSON null;
                    // otherwise the UserNew default stays.
                    if (resultObject.has("_id") && !resultObject.get("_id").isJsonNull) {
                        user.documentId = resultObject.get("_id").asString
                    }
                    if (resultObject.has("uid") && !resultObject.get("uid").isJsonNull) {
                        user.uid = resultObject.get("uid").asString
                    }
                    if (resultObject.has("photoUrl") && !resultObject.get("photoUrl").isJsonNull) {
                        user.photoUrl = resultObject.get("photoUrl").asString
                    }
                    if (resultObject.has("picColor") && !resultObject.get("picColor").isJsonNull) {
                        user.picColor = resultObject.get("picColor").asString
                    }

                    val designationsList = mutableListOf<String>()

                    // Priority to highlight if available
                    if (resultJsonObject?.has("name") == true && !resultJsonObject.get("name").isJsonNull) {
                        user.name = resultJsonObject.get("name").asString
                    } else if (resultObject.has("name") && !resultObject.get("name").isJsonNull) {
                        user.name = resultObject.get("name").asString
                    }
                    // A highlighted designations value is read as a single string and becomes a
                    // one-item list, whereas the plain field is read as an array of strings.
                    if (resultJsonObject?.has("designations") == true && !resultJsonObject.get("designations").isJsonNull) {
                        val designation = resultJsonObject.get("designations").asString
                        designationsList.add(designation)
                    } else if (resultObject.has("designations")&& !resultObject.get("designations").isJsonNull){
                        for (designation in resultObject.get("designations").asJsonArray) {
                            designationsList.add(designation.asString)
                        }
                    }

                    // Assigned even when empty, so a user with no designations gets an empty list
                    // rather than keeping the model default.
                    user.designations = designationsList

                    users.add(user)
                }

                return Pair(matchedCount, users)
            }
            // A null root, such as an absent result, gives a count of zero and an empty list
            // instead of throwing.
            return Pair(0, emptyList())
        }

        /**
         * Builds Projects from a project search result, preferring the highlighted name and
         * projectDescription over the plain values and converting dates through parseDate.
         */
        fun parseSearchProject(jsonElement: JsonElement?): Pair<Int, List<Projects>> {
            if (jsonElement != null) {
                val rootObject = jsonElement.asJsonObject
                val matchedCount = rootObject.get("matched_count").asInt
                val resultsArray = rootObject.getAsJsonArray("matched_results")

                val projects = mutableListOf<Projects>()
                val gson = Gson()

                for (result in resultsArray) {
                    val resultObject = result.asJsonObject
                    val highlight : JsonObject? = if (resultObject.has("highlight") && !resultObject.get("highlight").isJsonNull) {
                        resultObject.get("highlight").asJsonObject
                    } else {
                        null
                    }
                    val project = Projects()

                    // Unlike the other fields, _id is read without a presence check, so an entry
                    // lacking it makes the whole parse throw.
                    project.documentId = resultObject.get("_id").asString

                    // Check if "highlight" has the "name" field and it is not JSON null, otherwise fall back to "name"
                    if (highlight?.has("name") == true && !highlight.get("name").isJsonNull) {
                        project.name = highlight.get("name").asString
                    } else if (resultObject.has("name") && !resultObject.get("name").isJsonNull) {
                        project.name = resultObject.get("name").asString
                    }

                    // Check if "highlight" has the "projectDescription" field and it is not JSON null, otherwise fall back to "projectDescription"
                    if (highlight?.has("projectDescription") == true && !highlight.get("projectDescription").isJsonNull) {
                        project.projectDescription = highlight.get("projectDescription").asString
                    } else if (resultObject.has("projectDescription") && !resultObject.get("projectDescription").isJsonNull) {
                        project.projectDescription = resultObject.get("projectDescription").asString
                    }

                    // Assign the fields only if they are not JSON null
                    if (resultObject.has("status") && !resultObject.get("status").isJsonNull) {
                        project.status = resultObject.get("status").asString
                    }
                    if (resultObject.has("color") && !resultObject.get("color").isJsonNull) {
                        project.color = resultObject.get("color").asString
                    }
                    // Nested objects are mapped by Gson onto the model classes rather than copied
                    // by hand.
                    if (resultObject.has("counters") && !resultObject.get("counters").isJsonNull) {
                        project.counters = gson.fromJson(
                            resultObject.get("counters").asJsonObject,
                            Projects.Counters::class.java
                        )
                    }
                    // The tag list is always assigned, empty when tagsDetails is absent, unlike
                    // parseSearchTask, which leaves tagsDetails untouched in that case.
                    val tagsDetails = mutableListOf<TagsDetail>()
                    if (resultObject.has("tagsDetails") && !resultObject.get("tagsDetails").isJsonNull) {
                        for (tagsDetailsList in resultObject.get("tagsDetails").asJsonArray) {
                            tagsDetails.add(gson.fromJson(tagsDetailsList.asJsonObject, TagsDetail::class.java))
                        }
                    }
                    project.tagsDetails = tagsDetails

                    // startDate goes to parseDate unchanged, while endDate below is rewritten
                    // first.
                    if (resultObject.has("startDate") && !resultObject.get("startDate").isJsonNull) {
                        val startDate = resultObject.get("startDate").asString
                        project.startDate = parseDate(startDate)
                    }

                    if (resultObject.has("endDate") && !resultObject.get("endDate").isJsonNull) {
                        val dateString = resultObject.get("endDate").asString
                        // A value ending in seconds plus Z, such as T10:30:45Z, becomes
                        // T10:30:45+0000, which fails the millisecond pattern and then matches the
                        // offset pattern as UTC. A value with milliseconds, like :45.123Z, does
                        // not match the regex and is left for the first pattern.
                        project.endDate = parseDate(dateString?.replace(Regex("(:\\d{2})Z$"), "$1+0000"))
                    }

                    projects.add(project)
                }

                return Pair(matchedCount, projects)
            }
            return Pair(0, emptyList())
        }

        /**
         * Builds Tasks from a task search result; only name uses the highlight, and the list
         * fields are set only when their keys are present.
         */
        fun parseSearchTask(jsonElement: JsonElement?): Pair<Int, List<Tasks>> {
            if (jsonElement != null) {
                val rootObject = jsonElement.asJsonObject
                val matchedCount = rootObject.get("matched_count").asInt
                val resultsArray = rootObject.getAsJsonArray("matched_results")

                val tasks = mutableListOf<Tasks>()
                val gson = Gson()

                for (result in resultsArray) {
                    val resultObject = result.asJsonObject
                    val highlight : JsonObject? = if (resultObject.has("highlight") && !resultObject.get("highlight").isJsonNull) {
                        resultObject.get("highlight").asJsonObject
                    } else {
                        null
                    }
                    val task = Tasks()

                    // _id is required here as well; an entry without it throws.
                    task.documentId = resultObject.get("_id").asString
                    // Check if "highlight" has the "name" field and it is not JSON null, otherwise fall back to "name"
                    if (highlight?.has("name") == true && !highlight.get("name").isJsonNull) {
                        task.name = highlight.get("name").asString
                    } else if (resultObject.has("name") && !resultObject.get("name").isJsonNull) {
                        task.name = resultObject.get("name").asString
                    }
                    // The status object is decoded whole by Gson, so its keys must match
                    // TaskStatus's fields; keys with no matching field are ignored.
                    if (resultObject.has("statusMap") && !resultObject.get("statusMap").isJsonNull) {
                        task.statusMap = gson.fromJson(
                            resultObject.get("statusMap").asJsonObject,
                            TaskStatus::class.java
                        )
                    }
                    if (resultObject.has("priority") && !resultObject.get("priority").isJsonNull) {
                        // priority is read as a number; a non-numeric string here throws
                        // NumberFormatException.
                        task.priority = resultObject.get("priority").asLong
                    }
                    if (resultObject.has("endDate") && !resultObject.get("endDate").isJsonNull) {
                        val endDate = resultObject.get("endDate").asString
                        task.endDate = parseDate(endDate)
                    }

                    // When a list key is absent or JSON null, the task keeps its default list
                    // instead of receiving an empty one.
                    if (resultObject.has("assignees") && !resultObject.get("assignees").isJsonNull) {
                        val assigneesArray = resultObject.get("assignees").asJsonArray
                        val assignees = mutableListOf<String>()
                        for (assignee in assigneesArray) {
                            assignees.add(assignee.asString)
                        }
                        task.assignees = assignees
                    }

                    if (resultObject.has("tags") && !resultObject.get("tags").isJsonNull) {
                        val tagsArray = resultObject.get("tags").asJsonArray
                        val tags = mutableListOf<String>()
                        for (tag in tagsArray) {
                            tags.add(tag.asString)
                        }
                        task.tags = tags
                    }

                    if (resultObject.has("tagsDetails") && !resultObject.get("tagsDetails").isJsonNull) {
                        val tagsDetailsArray = resultObject.get("tagsDetails").asJsonArray
                        val tagsDetails = mutableListOf<TagsDetail>()
                        for (tagsDetail in tagsDetailsArray) {
                            tagsDetails.add(
                                gson.fromJson(
                                    tagsDetail.asJsonObject,
                                    TagsDetail::class.java
                                )
                            )
                        }
                        task.tagsDetails = tagsDetails
                    }

                    if (resultObject.has("assigneesDetails") && !resultObject.get("assigneesDetails").isJsonNull) {
                        val assigneesDetailsArray = resultObject.get("assigneesDetails").asJsonArray
                        val assigneesDetails = mutableListOf<Tasks.AssigneesDetail>()
                        for (assigneesDetail in assigneesDetailsArray) {
                            assigneesDetails.add(
                                gson.fromJson(
                                    assigneesDetail.asJsonObject,
                                    Tasks.AssigneesDetail::class.java
                                )
                            )
                        }
                        task.assigneesDetails = assigneesDetails
                    }

                    tasks.add(task)
                }

                return Pair(matchedCount, tasks)
            }
            return Pair(0, emptyList())
        }

    }
}
