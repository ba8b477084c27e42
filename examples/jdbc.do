* JDBC: PostgreSQL on 127.0.0.1:5432, database test
javacall com.fendanex.plugins.jdbc.StJdbc addDriver target/drivers/postgresql-42.7.13.jar
javacall com.fendanex.plugins.jdbc.StJdbc setConnectString org.postgresql.Driver jdbc:postgresql://127.0.0.1:5432/test postgres ""
javacall com.fendanex.plugins.jdbc.StJdbc executeSQLQuery "DROP TABLE IF EXISTS example_cars; CREATE TABLE example_cars (make varchar(20), price int, sold date); INSERT INTO example_cars VALUES ('AMC Concord', 4099, '2024-03-01'), ('Buick Regal', 5189, NULL)" 100 ""
javacall com.fendanex.plugins.jdbc.StJdbc showTables example% 1
javacall com.fendanex.plugins.jdbc.StJdbc describeTable example_cars
clear
javacall com.fendanex.plugins.jdbc.StJdbc importResultSet "SELECT * FROM example_cars" 100 false true ""
list
macro list
