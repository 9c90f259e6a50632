// Stand-in for Brigadier's Suggestions: the suggested texts only, distinct and sorted as Brigadier sorts them.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;
    public Suggestions(List<String> list) { this.list = list.stream().distinct().sorted(String::compareToIgnoreCase).toList(); }
    public List<String> getList() { return list; }
}
