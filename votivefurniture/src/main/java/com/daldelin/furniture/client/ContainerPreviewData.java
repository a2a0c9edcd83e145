package com.daldelin.furniture.client;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_5632;

/** Tooltip data of an item that carries container contents: the stacks it holds. */
public record ContainerPreviewData(List<class_1799> items) implements class_5632 {
}
