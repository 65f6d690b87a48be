@file:JvmName("ProfileImageUtils")

package mobi.calrono.app.myday.utils

import android.graphics.Color
import android.widget.ImageView

import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator

import kotlin.math.min

import mobi.calrono.app.util.ImageLoader

private val defaultColorProvider: ColorGenerator = ColorGenerator.MATERIAL!!

/**
 * Loads a single avatar image. If the imageUrl is empty, draw an image with the initials
 * of the user.
 *
 * @receiver the imageview where the image should be loaded
 * @param imageUrl  the url of the image
 * @param name      the name of the user
 */
fun ImageView.loadAvatar(imageUrl: String?, name: String?, color: String?) {
    if (imageUrl == null || imageUrl.isEmpty()) {
        try {
            // Splits on single spaces. Trailing empty tokens are dropped, but leading or doubled
            // spaces leave empty tokens, which the check below skips. Example: "red blue green"
            // gives "RB", and " red" gives "R".
            val tokens: Array<String> = name!!.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var initials = ""
            // At most the first two tokens are looked at, so initials have at most two letters.
            for (i in 0..min(2 - 1, tokens.size - 1)) {
                if (tokens[i].trim().isNotEmpty()) {
                    initials += tokens[i][0].uppercaseChar()
                }
            }
            val colorInt: Int
            // A missing or empty color falls back to the default provider. A color string that
            // Color.parseColor rejects throws and ends in the catch.
            if (color == null || color.isEmpty()) {
                colorInt = defaultColorProvider.getRandomColor()
            } else {
                colorInt = Color.parseColor(color)
            }
            val drawable =
                TextDrawable.builder().beginConfig()
                    .fontSize(40)
                    .width(100)
                    .height(100)
                    .endConfig()
                    .buildRound(initials, colorInt)
            setImageDrawable(drawable)
        } catch (ex: Exception) {
            ex.printStackTrace()
            val drawable = TextDrawable.builder().beginConfig().fontSize(40)
                .width(100)
                .height(100)
                .endConfig()
                .buildRound("", Color.parseColor("#42a5f5"))
            setImageDrawable(drawable)
        }

    } else {
        ImageLoader.loadSmall(imageUrl, this)
    }
}

/**
 * Loads a single Large avatar image. If the imageUrl is empty, draw an image with the initials
 * of the user.
 *
 * @receiver the imageview where the image should be loaded
 * @param imageUrl  the url of the image
 * @param name      the name of the user
 */
fun ImageView.loadLargeAvatar(imageUrl: String?, name: String?, color: String?) {
    if (imageUrl == null || imageUrl.isEmpty()) {
        try {
            val tokens =
                name!!.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var initials = ""
            for (i in 0..min(2 - 1, tokens.size - 1)) {
                if (tokens[i].trim().isNotEmpty()) {
                    initials += tokens[i][0].uppercaseChar()
                }
            }
            val colorInt: Int
            if (color == null || color.isEmpty()) {
                colorInt = defaultColorProvider.getRandomColor()
            } else {
                colorInt = Color.parseColor(color)
            }
            // Same as the small avatar except for the two size arguments. The fallback below keeps
            // the small avatar's arguments.
            val drawable =
                TextDrawable.builder().beginConfig()
                    .fontSize(40)
                    .width(350)
                    .height(200)
                    .endConfig()
                    .buildRound(initials, colorInt)
            setImageDrawable(drawable)
        } catch (ex: Exception) {
            val drawable = TextDrawable.builder().beginConfig().fontSize(40)
                .width(100)
                .height(100)
                .endConfig()
                .buildRound("", Color.parseColor("#42a5f5"))
            setImageDrawable(drawable)
        }

    } else {
        ImageLoader.loadSmall(imageUrl, this)
    }
}
