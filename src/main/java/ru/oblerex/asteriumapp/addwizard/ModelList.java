/*
 * Serializable wrapper around a list of ModelItem that keeps the given list reference and returns
 * it as is.
 */
package ru.oblerex.asteriumapp.addwizard;

import java.io.Serializable;
import java.util.List;

/**
 * Список моделей.
 */
public class ModelList implements Serializable {

    private List<ModelItem> models;

    public ModelList(List<ModelItem> models) {
        this.models = models;
    }

    public List<ModelItem> getModels() {
        return models;
    }
}
