package com.mimevia.tools.mypicturebooks.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A plain row; every book gets its own Author, even when the name repeats.
 */
@Table(name = "Author")
public class Author extends Model {

    @Column(name = "Name")
    public String name;

    @Column(name = "Description")
    public String description;

    public Author(){
        super();
    }

    public Author(String newName, String newDescription){
        super();

        name = newName;
        description = newDescription;
    }

    public String getName() {
        return name;
    }
}
