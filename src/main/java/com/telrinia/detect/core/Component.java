package com.telrinia.detect.core;

//检测器顶层接口
public interface Component {
}
