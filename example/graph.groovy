/*
 * Does the host's part that Grails did: creates GraphDataService with a PostgreSQL DataSource
 * (setting DB_URL), fills an EneGraph from name=value arguments, dates as yyyy-MM-dd'T'HH:mm,
 * calls getGraphData and prints each point's time and value on its own line.
 */
import com.melnerix.hci.EneGraph
import com.melnerix.hci.GraphDataService
import org.postgresql.ds.PGSimpleDataSource

def format = "yyyy-MM-dd'T'HH:mm"
def gr = new EneGraph()
args.each{ arg ->
   def (name, value) = arg.split('=', 2)
   def type = EneGraph.metaClass.getMetaProperty(name).type
   gr[name] = type == Date ? Date.parse(format, value) : value.asType(type)
}
def service = new GraphDataService(dataSource: new PGSimpleDataSource(url: System.getenv('DB_URL') ?: 'jdbc:postgresql://localhost/test?user=postgres'))
service.getGraphData(gr).each{ point ->
   println new Date(point[0]).format(format) + ' ' + point[1]
}
