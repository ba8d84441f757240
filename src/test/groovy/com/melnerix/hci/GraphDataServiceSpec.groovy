/*
 * Checks GraphDataService against a live PostgreSQL logged_data table, reached through DB_URL or a
 * local default. setupSpec recreates the table and inserts the fixed readings once for the whole
 * spec. Each feature builds an EneGraph through graph, which defaults to device 7, 'sum' and a
 * 2026-01-01 start. It then compares getGraphData's result with points, which turns rows of time
 * text and value into pairs of epoch milliseconds and value.
 */
package com.melnerix.hci

import groovy.sql.Sql
import org.postgresql.ds.PGSimpleDataSource
import spock.lang.Shared
import spock.lang.Specification

class GraphDataServiceSpec extends Specification {

   /**
    * Shared, so setupSpec can use it; Spock lets setupSpec touch only shared fields.
    */
   @Shared def dataSource = new PGSimpleDataSource(url: System.getenv('DB_URL') ?: 'jdbc:postgresql://localhost/test?user=postgres')
   def service = new GraphDataService(dataSource: dataSource)

   // Device 7 has readings of 1, 2, 4, 8, 16 and 32; device 8 has one of 100 that no graph of device 7 may count.
   // Device 9 has 1 and 2 on the bounds of the bounds test below, and 4 to 128 each just outside one bound.
   def setupSpec(){
      def sql = new Sql(dataSource)
      // Dropping first lets a rerun start from an empty table instead of adding the readings
      // twice.
      sql.execute('drop table if exists logged_data')
      sql.execute(getClass().getResource('/schema.sql').text)
      [[7, '2026-01-01T10:00', '1'], [7, '2026-01-01T20:00', '2'], [7, '2026-01-02T00:00', '4'], [7, '2026-01-02T05:00', '8'],
       [7, '2026-02-10T12:00', '16'], [7, '2027-03-15T00:00', '32'], [8, '2026-01-01T10:00', '100'],
       [9, '2026-03-05T06:00', '1'], [9, '2026-10-25T18:00', '2'], [9, '2026-03-05T05:00', '4'], [9, '2026-10-25T19:00', '8'],
       [9, '2026-03-04T06:00', '16'], [9, '2026-10-26T18:00', '32'], [9, '2026-02-05T06:00', '64'], [9, '2026-11-25T18:00', '128']].each{ device, time, value ->
         sql.execute('insert into logged_data (device_id, date_recieved, reported_data) values (?, ?, ?)', [device, date(time).toTimestamp(), value])
      }
      sql.close()
   }

   /**
    * Parses in the JVM's default time zone, so the inserted readings and the expected times line
    * up.
    */
   private static Date date(String time){
      Date.parse("yyyy-MM-dd'T'HH:mm", time)
   }

   private static List points(List expected){
      expected.collect{ [date(it[0]).getTime(), it[1]] }
   }

   private static EneGraph graph(Map properties){
      new EneGraph([deviceId: 7, type: 'sum', timeFrameStart: date('2026-01-01T00:00')] + properties)
   }

   /**
    * Day case: 1 at 10:00 and 2 at 20:00 sum to 3 even though 10:00 is before the start, so the
    * start's whole day counts; Jan 2 gives 4+8=12. Month gives 1+2+4+8=15, then 16; year gives 31,
    * then 32.
    */
   def "a #timeFrameType graph has one point per #timeFrameType of the device, in order, the start's and end's included"(){
      expect:
      service.getGraphData(graph(timeFrameType: timeFrameType, timeFrameStart: date(start), timeFrameEnd: date(end))) == points(expected)

      where:
      timeFrameType | start              | end                || expected
      'day'         | '2026-01-01T12:00' | '2026-01-02T00:00' || [['2026-01-01T00:00', 3], ['2026-01-02T00:00', 12]]
      'month'       | '2026-01-10T00:00' | '2026-02-01T00:00' || [['2026-01-01T00:00', 15], ['2026-02-01T00:00', 16]]
      'year'        | '2026-06-01T00:00' | '2027-01-01T00:00' || [['2026-01-01T00:00', 31], ['2027-01-01T00:00', 32]]
   }

   /**
    * Four 12-hour slices: 1; 2 plus 4 at the boundary gives 6; 4+8=12; the last slice is empty.
    */
   def "a custom graph has a point per slice at its midpoint, a boundary reading in both slices and null for an empty one"(){
      expect:
      service.getGraphData(graph(timeFrameType: 'custom', timeFrameEnd: date('2026-01-03T00:00'), innerSections: 4)) ==
         points([['2026-01-01T06:00', 1], ['2026-01-01T18:00', 6], ['2026-01-02T06:00', 12], ['2026-01-02T18:00', null]])
   }

   /**
    * Device 9's 1 and 2 sit exactly on the bounds and are kept. One custom slice over 2026 has its
    * midpoint 182.5 days in, at 2026-07-02T12:00.
    */
   def "the #timeFrameType graph leaves out readings outside the hour, day-of-month and month bounds"(){
      given:
      def bounds = [advHoursTimeFrameStart: 6, advHoursTimeFrameEnd: 18, advDayTimeFrameStart: 5, advDayTimeFrameEnd: 25, advMonthTimeFrameStart: 3, advMonthTimeFrameEnd: 10]

      expect:
      service.getGraphData(graph([deviceId: 9, timeFrameType: timeFrameType, timeFrameEnd: date('2027-01-01T00:00'), innerSections: 1] + bounds)) == points(expected)

      where:
      timeFrameType || expected
      'day'         || [['2026-03-05T00:00', 1], ['2026-10-25T00:00', 2]]
      'month'       || [['2026-03-01T00:00', 1], ['2026-10-01T00:00', 2]]
      'year'        || [['2026-01-01T00:00', 3]]
      'custom'      || [['2026-07-02T12:00', 3]]
   }

   def "an aggregate name that is not an identifier is refused"(){
      when:
      service.getGraphData(graph(type: 'avg(x);--', timeFrameType: 'day', timeFrameEnd: date('2026-01-02T00:00')))

      then:
      thrown(IllegalArgumentException)
   }

   def "any other time frame type has no points"(){
      expect:
      service.getGraphData(graph(timeFrameType: 'week', timeFrameEnd: date('2026-01-02T00:00'))) == []
   }

}
