package com.g1.dcg.stage.sort;

/**
 * One column to sort by: its name, its order (greater than 0 ascending, less than 0 descending)
 * and where its null values go.
 */
public class SortColumn {

    private final String name;
    private final int order;
    private NullPrecedenceType nullPrecedence;

    public SortColumn(String name, int order) {
        this(name, order, NullPrecedenceType.DEFAULT);
    }

    public SortColumn(String name, int order, NullPrecedenceType nullPrecedence) {
        this.name = name;
        this.order = order;
        this.nullPrecedence = nullPrecedence;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public NullPrecedenceType getNullPrecedence() {
        return nullPrecedence;
    }

    public void setNullPrecedence(NullPrecedenceType nullPrecedence) {
        this.nullPrecedence = nullPrecedence;
    }

    @Override
    public String toString() {
        return name + (order < 0 ? " desc" : " asc") + " " + nullPrecedence;
    }
}
