/*
 * Builds time-series points for a graph from one device's readings in logged_data. getGraphData
 * picks one SQL query by gr.timeFrameType, aggregates readings per calendar day, month or year, or
 * per equal custom slice, and returns a list of [epoch millis, value] pairs in ascending time.
 * aggregateName checks the aggregate function name that is spliced into the SQL text. Any other
 * timeFrameType returns an empty list.
 */
package com.melnerix.hci

import groovy.sql.Sql

class GraphDataService {

   static transactional = true
   def dataSource
   
   List getGraphData(EneGraph gr){
      String query = null
      def rows = new ArrayList()
      def dbSql = new Sql(dataSource)
      // The order matches the placeholders after the range in every query: hour, day-of-month and
      // month bounds, each inclusive. They filter each reading by its own calendar fields,
      // independent of the main range.
      def advParams = [gr.advHoursTimeFrameStart, gr.advHoursTimeFrameEnd, gr.advDayTimeFrameStart, gr.advDayTimeFrameEnd, gr.advMonthTimeFrameStart, gr.advMonthTimeFrameEnd]
      if(gr.timeFrameType == 'day'){    
        // The truncated day is compared with the truncated start and with the end, so readings
        // anywhere on the start and end dates are included. Text values are parsed with to_number
        // before they are aggregated.
        dbSql.eachRow('select date_trunc(\'day\',ld.date_recieved) dt, '+aggregateName(gr['type'])+'(to_number(ld.reported_data,\'9999999999D99999\')) vl from logged_data as ld where (device_id = ? and date_trunc(\'day\',ld.date_recieved) >= date_trunc(\'day\',cast(? as timestamp)) and date_trunc(\'day\',ld.date_recieved) <= ? and date_part(\'hour\',ld.date_recieved) >= ? and date_part(\'hour\',ld.date_recieved) <= ? and date_part(\'day\',ld.date_recieved) >= ? and date_part(\'day\',ld.date_recieved) <= ? and date_part(\'month\',ld.date_recieved) >= ? and date_part(\'month\',ld.date_recieved) <= ?) group by date_trunc(\'day\',ld.date_recieved) order by date_trunc(\'day\',ld.date_recieved) asc', [gr['deviceId'], gr.timeFrameStart.toTimestamp(), gr.timeFrameEnd.toTimestamp()] + advParams){rs ->
			rows << [rs.dt.getTime(), rs.vl]
		}
      }
      else if(gr.timeFrameType == 'month'){
        dbSql.eachRow('select date_trunc(\'month\',ld.date_recieved) dt, '+aggregateName(gr['type'])+'(to_number(ld.reported_data,\'9999999999D99999\')) vl from logged_data as ld where (device_id = ? and date_trunc(\'month\',ld.date_recieved) >= date_trunc(\'month\',cast(? as timestamp)) and date_trunc(\'month\',ld.date_recieved) <= ? and date_part(\'hour\',ld.date_recieved) >= ? and date_part(\'hour\',ld.date_recieved) <= ? and date_part(\'day\',ld.date_recieved) >= ? and date_part(\'day\',ld.date_recieved) <= ? and date_part(\'month\',ld.date_recieved) >= ? and date_part(\'month\',ld.date_recieved) <= ?) group by date_trunc(\'month\',ld.date_recieved) order by date_trunc(\'month\',ld.date_recieved) asc', [gr['deviceId'], gr.timeFrameStart.toTimestamp(), gr.timeFrameEnd.toTimestamp()] + advParams){rs ->
			rows << [rs.dt.getTime(), rs.vl]
		}
      }
      else if(gr.timeFrameType == 'year'){
        dbSql.eachRow('select date_trunc(\'year\',ld.date_recieved) dt, '+aggregateName(gr['type'])+'(to_number(ld.reported_data,\'9999999999D99999\')) vl from logged_data as ld where (device_id = ? and date_trunc(\'year\',ld.date_recieved) >= date_trunc(\'year\',cast(? as timestamp)) and date_trunc(\'year\',ld.date_recieved) <= ? and date_part(\'hour\',ld.date_recieved) >= ? and date_part(\'hour\',ld.date_recieved) <= ? and date_part(\'day\',ld.date_recieved) >= ? and date_part(\'day\',ld.date_recieved) <= ? and date_part(\'month\',ld.date_recieved) >= ? and date_part(\'month\',ld.date_recieved) <= ?) group by date_trunc(\'year\',ld.date_recieved) order by date_trunc(\'year\',ld.date_recieved) asc', [gr['deviceId'], gr.timeFrameStart.toTimestamp(), gr.timeFrameEnd.toTimestamp()] + advParams){rs ->
			rows << [rs.dt.getTime(), rs.vl]
		}
      }
      else if(gr.timeFrameType == 'custom'){
        // split the range into innerSections parts, one union'd sub-select per part labelled with its midpoint
        def innerTimeFrame = (Long)((gr.timeFrameEnd.getTime() - gr.timeFrameStart.getTime())/gr.innerSections)
        query = ''
        def params = []
        for(def i = 0; i < gr.innerSections; i++){
             // The label is the slice midpoint. With 10h in 4 slices, slice 1 covers 2.5h to 5h
             // from the start and is labelled 3.75h.
             def currDateMillis = gr.timeFrameStart.getTime() + (i*innerTimeFrame) + (innerTimeFrame/2)
             def currDate =  new Date((long)currDateMillis)
             
             def currDateStartMillis = gr.timeFrameStart.getTime() + (i*innerTimeFrame)
             def currDateStart =  new Date((long)currDateStartMillis)
             def currDateStopMillis = gr.timeFrameStart.getTime() + ((i+1)*innerTimeFrame)
             def currDateStop =  new Date((long)currDateStopMillis)
                
             // Both slice bounds are inclusive, so a reading exactly on a shared boundary counts
             // in both neighbouring slices. An aggregate without group by still returns one row,
             // so empty slices appear with a null value.
             query += '(select cast(? as timestamp without time zone) dt, '+aggregateName(gr['type'])+'(to_number(ld.reported_data,\'9999999999D99999\')) vl from logged_data as ld where (device_id = ? and ld.date_recieved >= ? and ld.date_recieved <= ? and date_part(\'hour\',ld.date_recieved) >= ? and date_part(\'hour\',ld.date_recieved) <= ? and date_part(\'day\',ld.date_recieved) >= ? and date_part(\'day\',ld.date_recieved) <= ? and date_part(\'month\',ld.date_recieved) >= ? and date_part(\'month\',ld.date_recieved) <= ?)) '
             // Each slice adds ten parameters in placeholder order: label, device, slice start,
             // slice stop, then the six advParams.
             params.addAll([currDate.toTimestamp(), gr['deviceId'], currDateStart.toTimestamp(), currDateStop.toTimestamp()])
             params.addAll(advParams)
             if(i < (gr.innerSections-1)){
                 query += 'union '
             }                
        }
        // This ordering applies to the whole union, not only to the last sub-select.
        query += 'order by dt asc'
              
        dbSql.eachRow(query, params){rs ->
			  rows << [rs.dt.getTime(), rs.vl]            
		}
      }
      return rows
  }

  /**
   * Only an identifier-shaped name passes, because it is concatenated into the SQL. For example,
   * 'avg' is returned unchanged, while 'avg(x);--' throws IllegalArgumentException.
   */
  private static String aggregateName(def type){
      String name = type?.toString()
      if(!(name ==~ /[A-Za-z_][A-Za-z0-9_]*/)){
          throw new IllegalArgumentException('Invalid aggregate function: ' + name)
      }
      return name
  }

}
