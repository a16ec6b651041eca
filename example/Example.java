/*
 * The module's example: on the PostgreSQL server that the G5_POSTGRES_URL setting (or the first
 * argument) names, it creates a database, opens a data source on it, runs a query on what the
 * initialization script made, prints the result, then drops the database.
 */
import com.e1c.g5rt.datalayer.database.IG5DataSource;
import com.e1c.g5rt.datalayer.postgres.PostgresConnectionInfo;
import com.e1c.g5rt.datalayer.postgres.PostgresDatasourceProvider;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class Example {

	public static void main(String[] args) throws Exception {
		String server = args.length > 0 ? args[0] : System.getenv("G5_POSTGRES_URL");
		PostgresConnectionInfo info = PostgresConnectionInfo.parseConnectionString(server).withDatabaseName("g5_example");
		try (PostgresDatasourceProvider provider = new PostgresDatasourceProvider()) {
			provider.createDatabase(info);
			try {
				IG5DataSource dataSource = provider.createDataSource(info);
				try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
						ResultSet result = statement.executeQuery("SELECT encode(max(b), 'hex'), assert(count(*) = 2, 'two rows')"
								+ " FROM (VALUES (decode('01', 'hex')), (decode('ff', 'hex'))) v(b)")) {
					result.next();
					System.out.println("max(bytea) = " + result.getString(1) + ", assert = " + result.getBoolean(2));
				}
			} finally {
				provider.dropDatabase(info);
			}
		}
	}
}
