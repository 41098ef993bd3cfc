package plan.jiyiho.cn.daymark.widget

/** 独立的 provider 类，只用于区分形状（见 [WidgetShape.fromProvider]）；绘制逻辑全在基类。 */
class DaymarkSmallWidgetProvider : DaymarkWidgetProvider()
