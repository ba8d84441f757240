/*
 * The graph that GraphDataService draws: one device's readings aggregated by type per timeFrameType
 * over timeFrameStart to timeFrameEnd (innerSections equal slices for custom), kept only within the
 * inclusive hour, day-of-month and month bounds, which default to the whole range. In Grails it was
 * the domain object that the graph form was bound to.
 */
package com.melnerix.hci

class EneGraph {

   Long deviceId
   String type
   String timeFrameType
   Date timeFrameStart
   Date timeFrameEnd
   Integer innerSections
   Integer advHoursTimeFrameStart = 0
   Integer advHoursTimeFrameEnd = 23
   Integer advDayTimeFrameStart = 1
   Integer advDayTimeFrameEnd = 31
   Integer advMonthTimeFrameStart = 1
   Integer advMonthTimeFrameEnd = 12

}
