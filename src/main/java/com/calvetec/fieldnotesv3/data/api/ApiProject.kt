/*
 * Maps a project element onto fields and converts it into a database Project through
 * createProject, which reads the hex colour and the nested logo and background image values.
 */
package com.calvetec.fieldnotesv3.data.api

import android.graphics.Color
import com.calvetec.fieldnotesv3.db.Project
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name="project", strict=false)
class ApiProject {

    @field:Element(name="title")
    lateinit var title: String

    @field:Attribute(name="id")
    var id: Int = 0

    @field:Element
    lateinit var logo: Logo

    @field:Element(name="assigned-task-count")
    var assignedTaskCount: Int = 0

    @field:Element(name="background-image")
    lateinit var backgroundImage: ApiBgImage

    @field:Element
    lateinit var colour: Colour

    @field:Attribute(name="position")
    var position: Int = 0

    fun createProject(): Project {

        var projectColor = 0
        // Color.parseColor needs the leading hash; a malformed hex throws
        // IllegalArgumentException, which leaves the colour at 0 rather than failing the
        // conversion.
        try {
            projectColor = Color.parseColor("#" + colour.hex)
        }catch (nfe: IllegalArgumentException) {
            projectColor = 0
        }

        return Project(
            id,
            projectColor,
            title,
            logo.text,
            logo.media.href,
            backgroundImage.media?.href,
            assignedTaskCount,
            position
        )
    }

}
