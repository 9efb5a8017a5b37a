package com.dorvevik.uploader.ui.control;

import com.dorvevik.uploader.spelling.SpellChecker;

/**
 * Keyword chip, styled "keyword" or "keyword-misspell" by the spell checker when it is made. Chips
 * are equal when their names are, so a list of chips can be searched with a new chip of the same
 * name. The close action is left to the owner, which removes the keyword from its media too.
 */
public class Keyword extends Span {

    private String name;

    public Keyword(String name) {
        super(name);
        this.name = name;

        addStyleClass(isCorrect() ? "keyword" : "keyword-misspell");
    }

    public String getName() {
        return name;
    }

    public boolean isCorrect() {
        return SpellChecker.getInstance().isCorrect(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Keyword))
            return false;
        return name.equals(((Keyword) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

}
